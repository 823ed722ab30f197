package com.melratec.radyo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melratec.radyo.data.information;
import com.tt.bursa.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: Robolectric stands as the phone. It opens the player as the launcher does, presses
 * Play, prints the screen when the station's title shows and when it changes, presses Stop and
 * prints it again. Run with the stand-ins in stubs/ running: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	MainActivity activity;

	@Test
	public void launch() throws Exception {
		// The phone's part: its decoder takes the stream, and it creates the service and hands
		// its binder to the screen that binds it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(information.StreamUrl),
				new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		Application app = RuntimeEnvironment.getApplication();
		AudioSignal service = Robolectric.setupService(AudioSignal.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioSignal.class), service.onBind(null));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		// Lets the bind and the first timer ticks run before the first print.
		runFor(1, "");
		print("opened");
		activity.findViewById(R.id.place_autocomplete_prediction_secondary_text).performClick();
		// Waits up to 20 s for a title to replace the empty track label.
		String title = runFor(20, "");
		// Runs one more second unless the title changes again, so the artist and the timer catch
		// up.
		runFor(1, title);
		print("playing");
		// The title is polled every 5 s, so a 20 s wait spans several polls.
		title = runFor(20, title);
		runFor(1, title);
		print("next title");
		activity.findViewById(R.id.MainPlayer).performClick();
		runFor(1, "");
		print("stopped");
	}

	/** Runs the main looper for up to the given seconds, until the track shown differs from the one given. */
	String runFor(int seconds, String track) throws InterruptedException {
		// Looper time and real sleep both pass: the title thread and the HTTP server run on real
		// threads.
		for (int i = 0; i < seconds * 10 && label(R.id.radioName).equals(track); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		return label(R.id.radioName);
	}

	String label(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void print(String when) {
		System.out.println("-- " + when + ": station " + label(R.id.place_autocomplete_powered_by_google)
				+ " | status " + label(R.id.place_autocomplete_progress) + " | artist " + label(R.id.radioStatus)
				+ " | track " + label(R.id.radioName) + " | timer " + label(R.id.place_autocomplete_prediction_primary_text)
				+ " | shown: " + (activity.findViewById(R.id.MainPlayer).getVisibility() == View.VISIBLE ? "Stop" : "Play")
				+ " | album " + MainActivity.audioSignal.getAlbum() + " | cover " + (MainActivity.audioSignal.getAlbumCover() != null));
	}
}
