package com.melratec.radyo;

import com.melratec.radyo.data.information;

/** Shows the station's Facebook page. */
public class FbActivity extends TwActivity {
	{
		// Runs at construction, after TwActivity's field sets page, so onCreate loads this page
		// instead.
		page = information.Facebook;
	}
}
