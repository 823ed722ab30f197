package com.melratec.radyo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import com.melratec.radyo.data.information;
import com.tt.bursa.R;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Opens the player as the phone does: the service created and its binder handed back to the bind,
 * the stream known to the phone's decoder, and the station and Last.fm answered on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerScreen {
	Application app = RuntimeEnvironment.getApplication();
	AudioSignal service;
	ActivityController<MainActivity> controller;
	MainActivity activity;
	HttpServer server;
	/** The title the station sends. */
	volatile String title = "Artist - Track";
	volatile int lookups;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; url() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radyo.mp3", exchange -> {
			// An empty metadata block, then one with the title, each after 16 bytes of audio.
			byte[] meta = ("StreamTitle='" + title + "';").getBytes("UTF-8");
			// E.g. "StreamTitle='Artist - Track';" is 29 bytes, padded to 32: 16 audio + length 0
			// + 16 audio + length 2 + 32 = 66 bytes.
			byte[] body = new byte[16 + 1 + 16 + 1 + (meta.length + 15) / 16 * 16];
			// Index 33 is the second length byte; the first, at 16, stays 0 for an empty block.
			body[33] = (byte) ((meta.length + 15) / 16);
			System.arraycopy(meta, 0, body, 34, meta.length);
			// Must match the 16-byte audio chunks laid out above.
			exchange.getResponseHeaders().set("icy-metaint", "16");
			send(exchange, body);
		});
		server.createContext("/2.0/", exchange -> {
			lookups++;
			String q = exchange.getRequestURI().getQuery();
			// Only "Known - Song" is found; every other title gets Last.fm's not-found error.
			send(exchange, (q.contains("artist=Known&track=Song") ? "{\"track\":{\"album\":{\"title\":\"Test Album\",\"image\":["
					+ "{\"#text\":\"\",\"size\":\"small\"},{\"#text\":\"" + url("/cover.png") + "\",\"size\":\"extralarge\"}]}}}"
					: "{\"error\":6,\"message\":\"Track not found\"}").getBytes("UTF-8"));
		});
		server.createContext("/cover.png", exchange -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// An 8x8 PNG is enough for BitmapFactory to decode.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			send(exchange, png.toByteArray());
		});
		server.start();
		// The app talks to this server. Ads, autoplay and Last.fm start off, and each test turns
		// on what it needs.
		information.StreamUrl = url("/radyo.mp3");
		information.LastFmUrl = url("/2.0/");
		information.Enableads = "no";
		information.EnableAutoplay = "no";
		information.EnableLastFm = "no";
		// The longest duration, so the stream never completes on its own.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(information.StreamUrl),
				new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		service = Robolectric.setupService(AudioSignal.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioSignal.class), service.onBind(null));
	}

	@After
	public void tearDown() {
		close();
		// After the screen closes, so no title thread outlives the test.
		service.stop();
		server.stop(0);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void send(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
		// The length is sent first; the body goes out whole, and the connection ends after it.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	MainActivity open() {
		// Closing any earlier screen first stops its timer and listeners.
		close();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	/** Leaves the screen, so that nothing of it runs on into the next. */
	void close() {
		if (activity != null && !activity.isDestroyed()) controller.pause().stop().destroy();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper in real time until the track label reads the given text, 8 s at most. */
	void waitForTrack(String track) throws InterruptedException {
		// The real sleep lets the title thread work; idleFor runs the updates it posts to the main
		// looper.
		for (int i = 0; i < 80 && !label(R.id.radioName).equals(track); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	String label(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
