package com.zalvafen;

import android.util.Log;

import java.io.InputStream;

import org.json.JSONObject;

public final class StringLoader {

	/**
	 * Method to read and extract a string from a json file in the asset bundle
	 * @param key the key to be looked up in the json file
	 * @return corresponding string in the file
	 */
	static public String getString(String key) {
		String json = null;
		String stringToBeFound = null;
		try {
			InputStream stringsFileStream = App.activity.getAssets().open("strings/app-strings.json");
			int size = stringsFileStream.available();
			byte[] buffer = new byte[size];
			stringsFileStream.read(buffer);
			stringsFileStream.close();
			json = new String(buffer, "UTF-8");
			JSONObject jsonObject = new JSONObject(json);
			stringToBeFound = jsonObject.getString(key);
		} catch (Exception e) {
			Log.e("HelpActivity", "Error reading the asset json file [" + e.getLocalizedMessage() + "]");
		}
		return stringToBeFound;
	}
}
