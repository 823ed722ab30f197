package com.melratec.radyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.melratec.radyo.data.information;
import com.tt.bursa.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	AudioSignal service;

	@Before
	public void setUp() {
		information.Enableads = "no";
		information.EnableAutoplay = "no";
		information.EnableLastFm = "no";
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.setupService(AudioSignal.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioSignal.class), service.onBind(null));
	}

	MainActivity open() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void opensThePlayerScreen() {
		MainActivity activity = open();
		assertTrue(activity.findViewById(R.id.place_autocomplete_prediction_secondary_text).isEnabled());
		assertFalse(activity.findViewById(R.id.MainPlayer).isEnabled());
		assertEquals(service, MainActivity.audioSignal);
		TextView name = activity.findViewById(R.id.place_autocomplete_powered_by_google);
		assertEquals(information.RadioName, name.getText().toString());
		assertEquals("Stopped", ((TextView) activity.findViewById(R.id.place_autocomplete_progress)).getText().toString());
		assertEquals(24f, name.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01);
		LinearLayout ads = activity.findViewById(R.id.BtnPlay);
		assertEquals(0, ads.getLayoutParams().height);
		assertEquals(0, ads.getChildCount());

		information.Enableads = "yes";
		ads = open().findViewById(R.id.BtnPlay);
		assertTrue(ads.getChildAt(0) instanceof AdView);
	}
}
