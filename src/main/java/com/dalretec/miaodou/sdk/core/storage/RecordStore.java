/*
 * Keeps a set of string keys in the private "records_cache" SharedPreferences, each stored with
 * the value 0. addRecord refuses a key that is already present and refuses new keys once more than
 * 100 are stored. Because the check is size > 100, adding to 100 entries still succeeds and gives
 * 101. getKeysJoined turns the stored keys into a quoted, comma-separated list.
 */
package com.dalretec.miaodou.sdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalretec.miaodou.sdk.common.util.MiaodLog;

import java.util.Set;

public class RecordStore {
	private SharedPreferences preferences;

	public RecordStore(Context context) {
		preferences = context.getSharedPreferences("records_cache", Context.MODE_PRIVATE);
	}

	public Set<String> getKeys() {
		return preferences.getAll().keySet();
	}

	public boolean addRecord(String key) {

		if (preferences.contains(key)) {
			MiaodLog.info("MDVirtualKey", "open time there");
			return false;
		}
		if (preferences.getAll().size() > 100) {
			MiaodLog.info("MDVirtualKey", "Record size "
					+ preferences.getAll().size());
			return false;
		} else {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(key, 0);
			editor.commit();
		}
		return true;
	}

	/**
	 * Each key is quoted and followed by a comma, and the last comma is removed; for keys a and b
	 * this gives 'a','b' in the order the map returns them, and an empty store gives "".
	 */
	public String getKeysJoined() {

		StringBuilder builder = new StringBuilder();
		for (final String key : preferences.getAll().keySet()) {
			builder.append("'");
			builder.append(key);
			builder.append("'");
			builder.append(",");
		}
		String joined = builder.toString();
		if (joined.endsWith(",")) {
			joined = joined.substring(0, joined.length() - 1);
		} else {
			joined = "";
		}
		return joined;
	}

	public void removeRecord(String dateKey) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(dateKey);
		editor.commit();
	}

}
