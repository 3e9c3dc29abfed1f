/*
 * Builds a Sticker from one JSON object, mapping title to voiceName, imageHD to thumbnail,
 * staticHead to firstFrame, and a locked value of 1 to true. Any missing or mistyped key makes
 * parse return null; name is never set here.
 */
package com.priderex.priderex;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker {
	public int id;
	public String voiceName;
	public String description;
	public String thumbnail;
	public String firstFrame;
	public boolean locked;
	public String cannedText;
	public String name;
	
	public static Sticker parse(JSONObject json) {
		Sticker sticker = null;
		try {
			sticker = new Sticker();
			sticker.id = json.getInt("id");
			sticker.voiceName = json.getString("title");
			sticker.description = json.getString("description");
			sticker.thumbnail = json.getString("imageHD");
			sticker.firstFrame = json.getString("staticHead");
			sticker.locked = json.getInt("locked") == 1;
			sticker.cannedText = json.getString("cannedText");
		} catch (JSONException e) {
			e.printStackTrace();
			sticker = null;
		}
		return sticker;
	}
}
