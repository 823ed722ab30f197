/*
 * Plays the configured stream in a bound service and holds the status, title and cover that
 * screens read back through RadioBinder. play() prepares a MediaPlayer asynchronously; onPrepared
 * starts it and a title thread, while completion, errors and stop() all go through release(). Each
 * state change passes through setState, which stores the status text and then broadcasts a MODE_*
 * action. The title thread polls ICY metadata over its own connection and hands changes to the
 * main thread through post, which drops them once release() has cleared titleReader.
 */
package com.melratec.radyo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import com.melratec.radyo.data.information;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The radio service: plays the station's stream, follows the title the station sends and its
 * album cover, and broadcasts a MODE_* action each time its state changes. MODE_EIGHT and
 * MODE_NINE belong to states that this player never reaches (it has no pause) and are not sent.
 */
public class AudioSignal extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {

	/**
	 * Each MODE_* string is the action of an intent that setState sends with no extras, so a
	 * receiver learns the state from the action alone and reads details through the getters.
	 */
	public static final String MODE_CREATED = "com.melratec.radyo.MODE_CREATED";
	public static final String MODE_CONNECTING = "com.melratec.radyo.MODE_CONNECTING";
	public static final String MODE_PREPARED = "com.melratec.radyo.MODE_PREPARED";
	public static final String MODE_STOPPED = "com.melratec.radyo.MODE_STOPPED";
	/** The stream ended. */
	public static final String MODE_COMPLETED = "com.melratec.radyo.MODE_COMPLETED";
	public static final String MODE_PLAYING = "com.melratec.radyo.MODE_PLAYING";
	public static final String MODE_ERROR = "com.melratec.radyo.MODE_ERROR";
	public static final String MODE_EIGHT = "com.melratec.radyo.MODE_EIGHT";
	public static final String MODE_NINE = "com.melratec.radyo.MODE_NINE";
	public static final String MODE_BUFFERING_START = "com.melratec.radyo.MODE_BUFFERING_START";
	public static final String MODE_BUFFERING_END = "com.melratec.radyo.MODE_BUFFERING_END";
	/** The title changed. */
	public static final String MODE_METADATA_UPDATED = "com.melratec.radyo.MODE_METADATA_UPDATED";
	/** An album cover was found. */
	public static final String MODE_ALBUM_UPDATED = "com.melratec.radyo.MODE_ALBUM_UPDATED";
	public static final String MODE_DESTROYED = "com.melratec.radyo.MODE_DESTROYED";

	/**
	 * Shared by showNotification and exitNotification, so a cancel removes the posted notification
	 * and a second post replaces the first.
	 */
	private static final int NOTIFICATION_ID = 1;
	/** How often the title is asked for again while playing, in ms. */
	private static final long TITLE_INTERVAL = 5000;
	/**
	 * The lazy group stops at the first closing quote and semicolon: a block holding
	 * StreamTitle='A - B';StreamUrl='x'; yields A - B.
	 */
	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	private final IBinder binder = new RadioBinder();
	private Handler handler;
	private MediaPlayer player;
	private boolean preparing;
	private long startTime;
	private String status = "Stopped";
	private String artist = "";
	private String track = "";
	private String album = "";
	private Bitmap albumCover;
	/** The thread that follows the title; it ends when play stops and this no longer names it. */
	private volatile Thread titleReader;

	public class RadioBinder extends Binder {
		public AudioSignal getService() {
			return AudioSignal.this;
		}
	}

	public void onCreate() {
		super.onCreate();
		// A Handler made with no looper argument binds to the calling thread's looper; onCreate
		// runs on the main thread, so posted updates run there.
		handler = new Handler();
		setState(MODE_CREATED, "Stopped");
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void onDestroy() {
		// Stopping first releases the player and ends the title loop, so MODE_STOPPED is broadcast
		// before MODE_DESTROYED.
		stop();
		exitNotification();
		setState(MODE_DESTROYED, "Stopped");
		super.onDestroy();
	}

	private void setState(String mode, String status) {
		// The status is stored before the broadcast goes out, so a receiver that calls getStatus
		// reads the new text.
		this.status = status;
		sendBroadcast(new Intent(mode));
	}

	public void play() {
		// A player exists while preparing or playing, so a second call is ignored and broadcasts
		// nothing.
		if (player != null) {
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
		player.setOnCompletionListener(this);
		player.setOnInfoListener(this);
		try {
			player.setDataSource(information.StreamUrl);
			player.prepareAsync();
			preparing = true;
			setState(MODE_CONNECTING, "Connecting...");
		} catch (Exception e) {
			e.printStackTrace();
			release();
			setState(MODE_ERROR, "Error");
		}
	}

	public void onPrepared(MediaPlayer mp) {
		preparing = false;
		setState(MODE_PREPARED, "Prepared");
		mp.start();
		startTime = SystemClock.elapsedRealtime();
		setState(MODE_PLAYING, "Playing");
		titleReader = new Thread(new Runnable() {
			public void run() {
				readTitles();
			}
		});
		titleReader.start();
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			setState(MODE_BUFFERING_START, "Buffering...");
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			setState(MODE_BUFFERING_END, "Playing");
		}
		return false;
	}

	public void onCompletion(MediaPlayer mp) {
		release();
		setState(MODE_COMPLETED, "Stream ended");
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		release();
		setState(MODE_ERROR, "Error");
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public void stop() {
		release();
		setState(MODE_STOPPED, "Stopped");
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		preparing = false;
		// Clearing this ends the title loop at its next check and makes post drop queued updates;
		// the thread is not interrupted, so a running request or sleep finishes first.
		titleReader = null;
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public boolean isPreparingStarted() {
		return preparing;
	}

	public String getStatus() {
		return status;
	}

	public String StationName() {
		return information.RadioName;
	}

	public String getCurrentStationType() {
		return information.StreamType;
	}

	public String getPlayingTime() {
		// Milliseconds since startTime, or 0 when not playing: 125000 ms gives 125 s, printed
		// 02:05; minutes do not wrap, so 3700 s prints 61:40.
		long seconds = isPlaying() ? (SystemClock.elapsedRealtime() - startTime) / 1000 : 0;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	public String getArtist() {
		return artist;
	}

	public String getTrack() {
		return track;
	}

	public Bitmap getAlbumCover() {
		return albumCover;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public void resetMetadata() {
		artist = "";
		track = "";
		album = "";
		albumCover = null;
	}

	/**
	 * Runs on the title thread while playing: asks the station for its title every
	 * TITLE_INTERVAL ms and, on a change, publishes it and then looks for its cover.
	 */
	private void readTitles() {
		Thread self = Thread.currentThread();
		String last = null;
		// Ends once titleReader is cleared, or replaced by the thread of a later play.
		while (titleReader == self) {
			try {
				final String title = readStreamTitle();
				if (title != null && !title.equals(last)) {
					last = title;
					// Splits at the first " - ": "A - B - C" gives artist A and track "B - C";
					// without the separator the artist is empty and the whole title is the track.
					int dash = title.indexOf(" - ");
					final String newArtist = dash < 0 ? "" : title.substring(0, dash);
					final String newTrack = dash < 0 ? title : title.substring(dash + 3);
					post(self, new Runnable() {
						public void run() {
							artist = newArtist;
							track = newTrack;
							// The old cover goes at once, so a title with no cover never shows the
							// previous one.
							albumCover = null;
							setState(MODE_METADATA_UPDATED, status);
						}
					});
					if (information.EnableLastFm.equals("yes")) {
						String image = LastFMCover.getCoverUrl(newArtist, newTrack);
						if (image != null) {
							InputStream in = new URL(image).openStream();
							// BitmapFactory returns null for data it cannot decode, and that null
							// is then posted as the cover.
							final Bitmap cover = BitmapFactory.decodeStream(in);
							in.close();
							post(self, new Runnable() {
								public void run() {
									albumCover = cover;
									setState(MODE_ALBUM_UPDATED, status);
								}
							});
						}
					}
				}
				Thread.sleep(TITLE_INTERVAL);
			} catch (InterruptedException e) {
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** Runs the update on the main thread, unless playback has stopped since. */
	private void post(final Thread reader, final Runnable update) {
		handler.post(new Runnable() {
			public void run() {
				// Checked when the update runs on the main thread, not when it was queued, so
				// nothing queued before a stop lands after it.
				if (titleReader == reader) {
					update.run();
				}
			}
		});
	}

	/**
	 * Reads the title that an Icecast or Shoutcast server sends in the stream: after every
	 * icy-metaint bytes of audio comes a length byte (in 16-byte units) and a metadata block.
	 */
	static String readStreamTitle() throws Exception {
		URLConnection connection = new URL(information.StreamUrl).openConnection();
		// Asks the server to interleave metadata; without it there is no icy-metaint header, and
		// Integer.parseInt of null throws.
		connection.setRequestProperty("Icy-MetaData", "1");
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		DataInputStream in = new DataInputStream(connection.getInputStream());
		try {
			int metaint = Integer.parseInt(connection.getHeaderField("icy-metaint"));
			byte[] audio = new byte[metaint];
			while (true) {
				in.readFully(audio);
				// The length byte counts 16-byte units: 2 means 32 bytes, and 0 gives an empty
				// block, so the loop reads the next stretch of audio.
				byte[] meta = new byte[in.readUnsignedByte() * 16];
				in.readFully(meta);
				Matcher title = STREAM_TITLE.matcher(new String(meta, "UTF-8"));
				if (title.find()) {
					return title.group(1);
				}
			}
		} finally {
			in.close();
		}
	}

	public void showNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel("radyo", information.RadioName,
				NotificationManager.IMPORTANCE_LOW));
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
				PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(this, "radyo")
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(information.RadioName)
				.setContentText(status)
				.setContentIntent(open)
				.build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	public void exitNotification() {
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}
}
