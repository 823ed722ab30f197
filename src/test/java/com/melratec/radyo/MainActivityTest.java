/*
 * Checks the main screen around the service: first layout and notification, ads and autoplay,
 * volume, the Timer thread and service stop on leaving, menu and share intents, the exit dialog,
 * phone calls, the headset dialog and side screens. setUp turns ads, autoplay and Last.fm off, so
 * a test that changes a setting opens the screen again to see it.
 */
package com.melratec.radyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.melratec.radyo.data.information;
import com.tt.bursa.R;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends PlayerScreen {

	@Test
	public void opensThePlayerScreen() {
		open();
		assertTrue(activity.findViewById(R.id.place_autocomplete_prediction_secondary_text).isEnabled());
		assertFalse(activity.findViewById(R.id.MainPlayer).isEnabled());
		// The screen keeps the bound service in a static field, which must be the instance handed
		// to the bind in setUp.
		assertEquals(service, MainActivity.audioSignal);
		assertEquals(information.RadioName, label(R.id.place_autocomplete_powered_by_google));
		assertEquals("Stopped", label(R.id.place_autocomplete_progress));
		TextView name = activity.findViewById(R.id.place_autocomplete_powered_by_google);
		// Dividing by scaledDensity turns pixels back into sp; the name must be 24 sp within 0.01.
		assertEquals(24f, name.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.01);
		assertEquals(1, shadowOf(notifications()).size());
		LinearLayout ads = activity.findViewById(R.id.BtnPlay);
		// With ads off the container has no height and no child.
		assertEquals(0, ads.getLayoutParams().height);
		assertEquals(0, ads.getChildCount());

		// Both settings are read when the screen opens, hence the second open(): the ad view is
		// added and playback starts on its own.
		information.Enableads = "yes";
		information.EnableAutoplay = "yes";
		ads = open().findViewById(R.id.BtnPlay);
		assertTrue(ads.getChildAt(0) instanceof AdView);
		assertTrue(service.isPlaying());
	}

	@Test
	public void volumeFollowsTheBarTheKeysAndTheSystem() {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Set before opening so the bar starts at 5 of the music stream's maximum.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		SeekBar bar = open().findViewById(R.id.volumebar);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
		int volume = 5;
		assertEquals(volume, bar.getProgress());
		// The screen consumes the key (true) and raises the stream itself: 5 becomes 6.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// Two steps down from 6 leave 4 on both the bar and the stream.
		assertEquals(volume - 1, bar.getProgress());
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
		// Announcing a change of this settings URI makes the screen re-read the volume; after
		// idling, the bar follows the outside change to 2.
		app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
		idle();
		assertEquals(2, bar.getProgress());
	}

	@Test
	public void leavingTheScreen() throws InterruptedException {
		// Threads alive before opening, so the Timer thread the screen starts can be picked out:
		// java.util.Timer names its threads Timer- plus a number.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		open();
		Thread timer = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && !threads.contains(t)).findFirst().get();
		activity.StartMusic(null);
		idle();
		controller.pause().stop().destroy();
		// Destroying the screen must end the timer thread within one second.
		timer.join(1000);
		assertFalse(timer.isAlive());
		// Leaving records first_time as false, and with music playing the service is not stopped.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("first_time", true));
		assertNull(shadowOf(app).getNextStoppedService());
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(service.isPlaying());

		service.stop();
		open();
		controller.pause().stop().destroy();
		// When nothing plays, leaving the screen stops the service.
		assertEquals(AudioSignal.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void menuOpensItsFourButtons() {
		open();
		Dialog menu = openMenu();
		menu.findViewById(R.id.title_bar).performClick();
		assertFalse(menu.isShowing());

		openMenu().findViewById(R.id.btnOff).performClick();
		// Share goes through a chooser; the real intent sits in its EXTRA_INTENT with the store
		// link and a subject.
		Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(information.Goplay, shared.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(activity.getString(R.string.radiostatus_text_size), shared.getStringExtra(Intent.EXTRA_SUBJECT));

		openMenu().findViewById(R.id.dialogButton).performClick();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(information.Goplay, rate.getDataString());

		openMenu().findViewById(R.id.media_route_list).performClick();
		// This button shows an alert with that string as its message.
		assertEquals(activity.getString(R.string.create_calendar_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	Dialog openMenu() {
		activity.findViewById(R.id.radioCounter).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void shareNamesTheStationTheAppAndTheStore() {
		open();
		activity.btnShare(null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("I'm listening " + information.RadioName + " on " + activity.getString(R.string.place_autocomplete_search_hint)
				+ " " + information.Goplay, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void exitAsksFirst() {
		open();
		activity.StartMusic(null);
		idle();
		activity.Off();
		// No keeps the screen open and the music going.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(activity.isFinishing());
		assertTrue(service.isPlaying());

		activity.Off();
		// Yes finishes the screen, stops the music and removes the notification.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.isFinishing());
		assertFalse(service.isPlaying());
		assertEquals(0, shadowOf(notifications()).size());

		// Before the bind completes: Yes goes to the home screen. The listener is called at once,
		// so that no queued timer tick runs while there is no service.
		open();
		// Clearing the static field puts the screen in its state before the bind delivers the
		// service.
		MainActivity.audioSignal = null;
		activity.Off();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button's Message carries the listener in obj; calling it directly skips the
		// click, which would be posted to the looper.
		Message yes = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mButtonPositiveMessage");
		((DialogInterface.OnClickListener) yes.obj).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
		// Restored at once, so code that later reads the static field finds the service again.
		MainActivity.audioSignal = service;
		assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void callsStopAndResumePlayback() {
		open();
		activity.StartMusic(null);
		idle();
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(service.isPlaying());
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// When the call ends without being answered, the timer reads 00:00 and the screen is
		// brought back with a new MainActivity start.
		assertEquals("00:00", label(R.id.place_autocomplete_prediction_primary_text));
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Playback resumes once the screen passes through pause and resume.
		controller.pause().resume();
		idle();
		assertTrue(service.isPlaying());

		// An answered call: the screen comes back when it is answered, the music when it ends.
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		controller.pause().resume();
		idle();
		// Answered: the music stays off while off-hook, even after the screen resumes.
		assertFalse(service.isPlaying());
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
		controller.pause().resume();
		idle();
		assertTrue(service.isPlaying());
		// Clears earlier starts so the null check below sees only the next call's.
		shadowOf(activity).clearNextStartedActivities();

		// Music stopped by the user is neither restarted nor does the screen reopen after a call.
		activity.StopMusic(null);
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony()).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertNull(shadowOf(activity).getNextStartedActivity());
		controller.pause().resume();
		idle();
		assertFalse(service.isPlaying());
	}

	@Test
	public void headsetPlugShowsItsDialog() {
		open();
		// A plug broadcast with state 1 shows a dialog whose message is in.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertEquals("in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void sideScreensShowTheirContent() {
		open();
		activity.btnAbout(null);
		// Each side screen is built from the intent its button started, and its content view is
		// checked.
		View about = content(Robolectric.buildActivity(AboutActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get());
		assertEquals(activity.getString(R.string.about), ((TextView) about).getText().toString());
		activity.btnTwitter(null);
		View twitter = content(Robolectric.buildActivity(TwActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get());
		assertEquals(information.Twitter, shadowOf((WebView) twitter).getLastLoadedUrl());
		activity.btnFacebook(null);
		View facebook = content(Robolectric.buildActivity(FbActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get());
		assertEquals(information.Facebook, shadowOf((WebView) facebook).getLastLoadedUrl());
	}

	static View content(android.app.Activity screen) {
		return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	TelephonyManager telephony() {
		return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
