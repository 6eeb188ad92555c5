package com.jalvedex.db;

import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.Vector;

/**
 * Owns the settings database shared by the SDK and its pages, and applies what the server pushes
 * into it: POTP 108 [108, key, value, ...] sets values (a null value clears one), POTP 109
 * [109, feature, visible, ...] sets whether a feature is shown.
 */
public class WebDatabaseManager {
	private static final String SETTING_DB = "com.jalvedex.web.setting";
	private static final String FEATURE_VISIBLE_PREFIX = "feature_visible.";
	private static final WebDatabaseManager instance = new WebDatabaseManager();

	private Database settingDB;

	public static WebDatabaseManager getInstance() {
		return instance;
	}

	private WebDatabaseManager() {
	}

	public synchronized Database settingDB() {
		if (settingDB == null) {
			settingDB = new Database(SETTING_DB);
		}
		return settingDB;
	}

	public void serverPushedUpdate(Vector data) {
		Database db = settingDB();
		for (int i = 1; i + 1 < data.size(); i += 2) {
			String key = LangUtils.stringValue(data.get(i));
			if (key != null) {
				db.kvSave(key, LangUtils.stringValue(data.get(i + 1)));
			}
		}
		LogUtils.i("server pushed %d settings", (data.size() - 1) / 2);
	}

	public void updateFeatureVisible(Vector data) {
		Database db = settingDB();
		for (int i = 1; i + 1 < data.size(); i += 2) {
			String feature = LangUtils.stringValue(data.get(i));
			if (feature != null) {
				db.kvSaveInt(FEATURE_VISIBLE_PREFIX + feature, LangUtils.intValue(data.get(i + 1), 0), -1);
			}
		}
	}
}
