/*
 * Shows the about layout as its whole screen, on top of the shared base activity.
 */
package com.melratec.radyo;

import android.os.Bundle;

import com.tt.bursa.R;

/** Shows the app's about text. */
public class AboutActivity extends BaseActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
