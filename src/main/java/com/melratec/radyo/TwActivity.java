/*
 * Loads page into a full-screen WebView; page is read in onCreate, after every initializer, so a
 * subclass initializer can swap it.
 */
package com.melratec.radyo;

import android.os.Bundle;
import android.webkit.WebView;

import com.melratec.radyo.data.information;

/** Shows the station's Twitter page. */
public class TwActivity extends BaseActivity {
	String page = information.Twitter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		setContentView(web);
		web.loadUrl(page);
	}
}
