package com.melratec.radyo;

import com.melratec.radyo.data.information;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Finds a track's album on Last.fm (track.getInfo). Called by AudioSignal off the main thread.
 */
public class LastFMCover {

	/** The album of the last lookup, "" when nothing is known. */
	public static String album = "";

	/**
	 * Sets album and returns the address of the album's largest image, or null when Last.fm does
	 * not know the track, the album has no image, or the lookup fails.
	 */
	public static String getCoverUrl(String artist, String track) {
		// Cleared first, so a failed or unknown lookup never leaves the previous track's album.
		album = "";
		try {
			String query = information.LastFmUrl + "?method=track.getInfo&format=json&api_key="
					+ URLEncoder.encode(information.LastFmKey, "UTF-8") + "&artist="
					+ URLEncoder.encode(artist, "UTF-8") + "&track=" + URLEncoder.encode(track, "UTF-8");
			InputStream in = new URL(query).openStream();
			// "\\A" makes the whole answer one token. An empty answer makes next() throw, which is
			// caught below.
			JSONObject answer = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			in.close();
			// Last.fm answers an unknown track with an error field.
			if (answer.has("error")) {
				return null;
			}
			JSONObject found = answer.getJSONObject("track").getJSONObject("album");
			JSONArray images = found.getJSONArray("image");
			String image = null;
			// Last.fm lists the images from the smallest to the largest.
			for (int i = 0; i < images.length(); i++) {
				String address = images.getJSONObject(i).getString("#text");
				// Empty addresses are skipped, so the last non-empty one wins; if all are empty,
				// image stays null.
				if (!address.equals("")) {
					image = address;
				}
			}
			album = found.getString("title");
			return image;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
