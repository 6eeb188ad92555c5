package com.jalvedex.db;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.web.WebCache;

import edu.umd.cs.findbugs.annotations.CheckForNull;

/**
 * The local page store: table page (name, content, stale), and the store's version as the
 * database's user_version. A page the server has changed is marked stale; it is then served only
 * when the network copy can't be had.
 */
public class WebPageDatabase extends Database {

	public WebPageDatabase(String dbName) {
		super(dbName);
		update("CREATE TABLE IF NOT EXISTS page (name TEXT PRIMARY KEY, content TEXT, stale INTEGER DEFAULT 0)");
	}

	public int getVersion() {
		try {
			return db != null ? db.getVersion() : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public void setVersion(int version) {
		try {
			if (db != null) {
				db.setVersion(version);
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to set page db version %d", version);
		}
	}

	public void savePage(@CheckForNull String name, @CheckForNull String content) {
		if (name != null) {
			update("REPLACE INTO page (name, content, stale) VALUES (?, ?, 0)", name, content);
		}
	}

	/**
	 * The server changed name. Types 1 and 2 are web files kept in the web cache, whose copy is
	 * dropped; any other is a page, which is marked stale.
	 */
	public void updatePage(String name, int type) {
		if (type == 1 || type == 2) {
			WebCache cache = CacheManagerBase.getWebCache();
			if (cache != null) {
				cache.removeCacheWebFile(name);
			}
		} else {
			update("UPDATE page SET stale = 1 WHERE name = ?", name);
		}
	}

	/**
	 * The stored page; with preferLocal a stale page counts as absent.
	 */
	@CheckForNull
	public String newPageContent(@CheckForNull String name, boolean preferLocal) {
		if (name == null) {
			return null;
		}
		return newString(preferLocal ? "SELECT content FROM page WHERE name = ? AND stale = 0" : "SELECT content FROM page WHERE name = ?", name);
	}
}
