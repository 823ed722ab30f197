package com.melratec.radyo.data;

/**
 * The app's settings. The stream and Last.fm addresses point at the stand-ins in stubs/ on this
 * machine; a release points them at the station's server and Last.fm.
 */
public class information {
	public static String RadioName = "Radyo FM";
	public static String StreamUrl = "http://127.0.0.1:8000/radyo.mp3";
	/** "aac" or "mp3". */
	public static String StreamType = "mp3";
	public static String LastFmUrl = "http://127.0.0.1:8001/2.0/";
	public static String LastFmKey = "LASTFM_API_KEY";
	public static String Goplay = "https://play.google.com/store/apps/details?id=com.tt.bursa";
	public static String PublisherID = "ca-app-pub-0000000000000000/0000000000";
	public static String Twitter = "https://twitter.com/radyo";
	public static String Facebook = "https://www.facebook.com/radyo";
	public static String Enableads = "yes";
	public static String EnableAutoplay = "no";
	/**
	 * Compared with "yes" exactly; any other text, "Yes" included, turns the cover lookup off.
	 */
	public static String EnableLastFm = "yes";
}
