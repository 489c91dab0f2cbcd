/*
 * Provides typed get and set helpers over one private SharedPreferences file, keyed by the name of
 * a Settings enum constant, and each setter commits synchronously. Lists are stored as a JSON
 * object whose "array" field holds the items. getGameUserId looks first in preferences, then in a
 * file on external storage, and finally creates a UUID, writing the ID back to each place where it
 * was missing.
 */
package com.lantatra.f4.bbm.an.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lantatra.f4.bbm.an.contants.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingUtils {
	private final Context context;

	public SettingUtils(Context context) {
		this.context = context;
	}

	/**
	 * Reopens the preference file on each call; MODE_PRIVATE limits access to this app.
	 */
	private SharedPreferences openPreferences(String identifier) {
		return context.getSharedPreferences(identifier, Context.MODE_PRIVATE);
	}
	
	public String getString(Settings key, String def) {
		SharedPreferences sp = openPreferences("bbtest");
		// The key is the enum constant's name, so renaming a constant loses access to its stored
		// value.
		return sp.getString(key.name(), def);
	}

	public void setString(Settings key, String value) {
		SharedPreferences sp = openPreferences("bbtest");
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putString(key.name(), value);
	    // commit writes on the calling thread and its boolean result is ignored.
	    editor.commit();
	}

	public ArrayList<String> getStringList(Settings key) {
		// The default is an empty list encoding, so a missing key gives an empty list, and
		// malformed JSON also gives an empty list; items go through toString, so a stored number 5
		// comes back as "5".
		String json_string = getString(key, "{\"array\": []}");
		
		ArrayList<String> list;
		try {
			JSONArray array = (new JSONObject(json_string)).getJSONArray("array");
			list = new ArrayList<String>(array.length());
			
			for(int index = 0; index < array.length(); index ++) {
				list.add(array.get(index).toString());
			}
		} catch (JSONException e) {
			Logger.e("setting", "invalid json", e);
			list = new ArrayList<String>();
		}
		
		return list;
	}

	public void setStringList(Settings key, List<String> value) {
		try {
			JSONArray array = new JSONArray();
			// For ["a","b"] the stored string is {"array":["a","b"]}.
			for(String item : value) {
				array.put(item);
			}
			JSONObject json = new JSONObject();
			json.put("array", array);
			setString(key, json.toString());
		} catch (JSONException e) {
			Logger.e("setting", "invalid json", e);
		}
	}

	public int getInteger(Settings key, int def) {
		SharedPreferences sp = openPreferences("bbtest");
		// SharedPreferences typed getters throw ClassCastException when the key holds another
		// type; this applies to each getter here.
		return sp.getInt(key.name(), def);
	}

	public void setInt(Settings key, int value) {
		SharedPreferences sp = openPreferences("bbtest");
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putInt(key.name(), value);
	    editor.commit();
	}

	public boolean getBoolean(Settings key, boolean def) {
		SharedPreferences sp = openPreferences("bbtest");
		return sp.getBoolean(key.name(), def);
	}

	public void setBoolean(Settings key, boolean value) {
		SharedPreferences sp = openPreferences("bbtest");
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putBoolean(key.name(), value);
	    editor.commit();
	}

	public long getLong(Settings key, long def) {
		SharedPreferences sp = openPreferences("bbtest");
		return sp.getLong(key.name(), def);
	}

	public void setLong(Settings key, long value) {
		SharedPreferences sp = openPreferences("bbtest");
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putLong(key.name(), value);
	    editor.commit();
	}

	public float getFloat(Settings key, float def) {
		SharedPreferences sp = openPreferences("bbtest");
		return sp.getFloat(key.name(), def);
	}

	public void setFloat(Settings key, float value) {
		SharedPreferences sp = openPreferences("bbtest");
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putFloat(key.name(), value);
	    editor.commit();
	}

	public boolean hasGameUserId() {
		String user_id = getString(Settings.GAME_USER_ID, null);
		// Checks preferences only, unlike getGameUserId, which also reads the external file and
		// may create an ID.
		return user_id != null && !user_id.isEmpty();
	}

	public String getGameUserId() {
		String user_id = getString(Settings.GAME_USER_ID, null);
		// Whatever value is found or created is saved to preferences, so later calls return from
		// the first lookup.
		if(user_id == null || "".equals(user_id)) {
			File file = Environment.getExternalStorageDirectory();
			File userid_file = new File(file, "jp.f4samurai.bb.android.txt");
			if (userid_file.exists()) {
				try {
					user_id = readFromFile(userid_file);
				} catch (IOException e) {
					Logger.e("FILE","File I/O error",e);
				}
			}
			// A new ID is also written to the file so that a later run with empty preferences
			// reads it back; a failed write is only logged and the ID is still returned.
			if(user_id == null || "".equals(user_id)) {
				user_id = Misc.getUUID();
				try {
					writeToFile(userid_file, user_id);
				} catch (IOException e) {
					Logger.e("FILE","cannot write to SDCard!",e);
				}
			}
			setString(Settings.GAME_USER_ID, user_id);
		}
		return user_id;
	}
	
	private String readFromFile(File target) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(target));
			StringBuilder buffer = new StringBuilder();
			String fragment = null;
			// Lines are joined without separators, so a trailing newline in the file is dropped.
			while(( fragment = reader.readLine()) != null) {
				buffer.append(fragment);
			}
			return buffer.toString();
		} finally {
			if(reader != null) reader.close();
		}
	}
	private void writeToFile(File target, String data) throws IOException {
		FileWriter writer = null;
		try {
			// FileWriter overwrites existing content and uses the default charset.
			writer = new FileWriter(target);
			writer.write(data);
		} finally {
			if(writer != null) writer.close();
		}
	}
}
