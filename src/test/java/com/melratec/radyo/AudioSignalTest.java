/*
 * Drives the service through the player screen against PlayerScreen's loopback station, checking
 * the Play/Stop swap, status, timer, artist split, cover lookup and what stopping or a failing
 * stream leaves.
 */
package com.melratec.radyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.melratec.radyo.data.information;
import com.tt.bursa.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AudioSignalTest extends PlayerScreen {

	/**
	 * Clicks Play and idles the main looper so the queued bind and preparation finish.
	 */
	void play() {
		open();
		activity.findViewById(R.id.place_autocomplete_prediction_secondary_text).performClick();
		idle();
	}

	void assertShown(int shown, int hidden) {
		assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(hidden).getVisibility());
	}

	@Test
	public void playShowsStopAndCountsUp() throws Exception {
		play();
		assertShown(R.id.MainPlayer, R.id.place_autocomplete_prediction_secondary_text);
		assertEquals("Playing", label(R.id.place_autocomplete_progress));
		// Advancing the looper clock 3 s also advances SystemClock, which getPlayingTime measures
		// from, so the timer reads 00:03.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Thread.sleep(1100);
		idle();
		assertEquals("00:03", label(R.id.place_autocomplete_prediction_primary_text));
	}

	@Test
	public void nowPlayingFollowsTheStreamTitle() throws Exception {
		play();
		waitForTrack("Track");
		assertEquals("Artist", label(R.id.radioStatus));
		// The server reads this volatile field on each request, so the next poll returns the new
		// title; waitForTrack's 8 s covers the 5 s interval.
		title = "Second Artist - Second Track";
		waitForTrack("Second Track");
		assertEquals("Second Artist", label(R.id.radioStatus));
		// A title without " - " is all track.
		title = "Station jingle";
		waitForTrack("Station jingle");
		assertEquals("", label(R.id.radioStatus));
	}

	@Test
	public void stopClearsTheScreen() throws Exception {
		play();
		waitForTrack("Track");
		activity.findViewById(R.id.MainPlayer).performClick();
		idle();
		assertShown(R.id.place_autocomplete_prediction_secondary_text, R.id.MainPlayer);
		assertEquals("", label(R.id.radioStatus));
		assertEquals("", label(R.id.radioName));
		assertEquals("00:00", label(R.id.place_autocomplete_prediction_primary_text));
		assertEquals("Stopped", label(R.id.place_autocomplete_progress));
		// Stopping also cancels the notification.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void anEndingOrFailingStreamShowsPlay() {
		// A 1000 ms duration replaces setUp's endless one, so idling 2 s lets the shadow player
		// complete and onCompletion show Stream ended.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(information.StreamUrl), new ShadowMediaPlayer.MediaInfo(1000, 0));
		play();
		assertShown(R.id.MainPlayer, R.id.place_autocomplete_prediction_secondary_text);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertShown(R.id.place_autocomplete_prediction_secondary_text, R.id.MainPlayer);
		assertEquals("Stream ended", label(R.id.place_autocomplete_progress));

		// setDataSource now throws, taking play()'s catch path: the player is released and the
		// status becomes Error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(information.StreamUrl), new IOException("unreachable"));
		activity.findViewById(R.id.place_autocomplete_prediction_secondary_text).performClick();
		idle();
		assertShown(R.id.place_autocomplete_prediction_secondary_text, R.id.MainPlayer);
		assertEquals("Error", label(R.id.place_autocomplete_progress));
	}

	@Test
	public void aKnownTitleShowsItsCover() throws Exception {
		information.EnableLastFm = "yes";
		title = "Known - Song";
		play();
		waitForTrack("Song");
		// The cover comes in a second post after the title, so this polls up to 50 times 100 ms.
		for (int i = 0; i < 50 && service.getAlbumCover() == null; i++) {
			Thread.sleep(100);
			idle();
		}
		idle();
		Bitmap background = ((BitmapDrawable) activity.findViewById(R.id.place_autocomplete_separator).getBackground()).getBitmap();
		// The background holds the very Bitmap the service received, not a copy.
		assertSame(service.getAlbumCover(), background);
		assertEquals("Test Album", service.getAlbum());
	}

	@Test
	public void anUnknownTitleKeepsTheLogo() throws Exception {
		information.EnableLastFm = "yes";
		play();
		waitForTrack("Track");
		Thread.sleep(500);
		idle();
		// One title makes one lookup; the server answers an error, so no cover is posted.
		assertEquals(1, lookups);
		Bitmap background = ((BitmapDrawable) activity.findViewById(R.id.place_autocomplete_separator).getBackground()).getBitmap();
		assertEquals(R.drawable.back_activo, shadowOf(background).getCreatedFromResId());
	}

	@Test
	public void noLookupWhenLastFmIsOff() throws Exception {
		play();
		waitForTrack("Track");
		Thread.sleep(500);
		// setUp leaves EnableLastFm at no, so a new title sends no lookup request.
		assertEquals(0, lookups);
	}
}
