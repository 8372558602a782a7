package com.dalretec.miaodou.sdk.core.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalretec.miaodou.sdk.common.util.MiaodLog;

import java.util.Set;

public class RecordStore {
	private SharedPreferences preferences;

	public RecordStore(Context c) {
		preferences = c.getSharedPreferences("records_cache", Context.MODE_PRIVATE);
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
			SharedPreferences.Editor e = preferences.edit();
			e.putInt(key, 0);
			e.commit();
		}
		return true;
	}

	public String getKeysJoined() {

		StringBuilder k = new StringBuilder();
		for (final String key : preferences.getAll().keySet()) {
			k.append("'");
			k.append(key);
			k.append("'");
			k.append(",");
		}
		String json = k.toString();
		if (json.endsWith(",")) {
			json = json.substring(0, json.length() - 1);
		} else {
			json = "";
		}
		return json;
	}

	public void removeRecord(String dateKey) {
		SharedPreferences.Editor editor2 = preferences.edit();
		editor2.remove(dateKey);
		editor2.commit();
	}

}
