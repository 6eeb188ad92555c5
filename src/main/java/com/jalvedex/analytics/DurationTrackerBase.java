package com.jalvedex.analytics;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Measures how long the steps of start-up and of page loads take. A track runs from start to end
 * under its name; the finished durations are kept until dumpAllRecord logs them. For the tab
 * pages the whole load is also sent as analytics events.
 */
public class DurationTrackerBase implements PPYKeepClass {
	private static final String GA_CATEGORY = "client_page_load";
	private static DurationTrackerBase instance;

	public static synchronized DurationTrackerBase getInstance() {
		if (instance == null) {
			instance = (DurationTrackerBase) LangUtils.newSubClassInstance("com.jalvedex.analytics.DurationTracker",
					"com.jalvedex.analytics.DurationTrackerBase");
		}
		return instance;
	}

	/**
	 * The start pages of the tabs are recorded. A language suffix such as ".zh_CN" is ignored.
	 */
	public static boolean isRecordPage(String pageName) {
		if (LangUtils.isEmpty(pageName)) {
			return false;
		}
		int dot = pageName.indexOf('.');
		String page = dot == -1 ? pageName : pageName.substring(0, dot);
		try {
			for (PapayaConfigBase.TabConfigInfo info : PapayaConfigBase.getEntryConfig().values()) {
				if (page.equals(info.initUrl)) {
					return true;
				}
			}
		} catch (Exception e) {
			LogUtils.w(e, "Failed to read the tab config");
		}
		return false;
	}

	private final HashMap<String, Long> starts = new HashMap<String, Long>();
	private final LinkedHashMap<String, Long> records = new LinkedHashMap<String, Long>();
	private final HashMap<String, Long> loadEvents = new HashMap<String, Long>();
	private final HashMap<String, Boolean> remoteLoads = new HashMap<String, Boolean>();

	public synchronized void startTrack(String name) {
		starts.put(name, System.currentTimeMillis());
	}

	/**
	 * Ends a started track and keeps its duration; a track that was not started is ignored.
	 */
	public synchronized void endTrack(String name) {
		Long start = starts.remove(name);
		if (start != null) {
			long d = System.currentTimeMillis() - start;
			records.put(name, d);
			if (LogUtils.D) {
				LogUtils.d("duration %s: %d ms", name, d);
			}
		}
	}

	public void startRemotePageLoadTrack(String page) {
		startTrack("load_" + page);
	}

	public void startLocalPageLoadTrack(String page) {
		startTrack("load_" + page);
	}

	public void endPageLoadTrack(String page) {
		endTrack("load_" + page);
	}

	public void startPageParseTrack(String page) {
		startTrack("parse_" + page);
	}

	public void endPageParseTrack(String page) {
		endTrack("parse_" + page);
	}

	public void startAjaxTrack(String page) {
		startTrack("ajax_" + page);
	}

	public void endAjaxTrack(String page) {
		endTrack("ajax_" + page);
	}

	/**
	 * Marks the start of a recorded page's load; the events below measure from here.
	 */
	public synchronized void startLoadEvent(String page) {
		loadEvents.put(page, System.currentTimeMillis());
	}

	/**
	 * remote: the page comes from the server rather than the local page store.
	 */
	public synchronized void setPageLoadMode(String page, boolean remote) {
		remoteLoads.put(page, remote);
	}

	/**
	 * The page's HTML is ready for the web view.
	 */
	public void trackWebParseEvent(String page) {
		trackLoadEvent(page, "parsed", false);
	}

	/**
	 * The web view has finished the page; this ends the load event.
	 */
	public void trackLoadCompleteEvent(String page) {
		trackLoadEvent(page, "complete", true);
	}

	private void trackLoadEvent(String page, String step, boolean end) {
		Long start;
		Boolean remote;
		synchronized (this) {
			start = end ? loadEvents.remove(page) : loadEvents.get(page);
			remote = end ? remoteLoads.remove(page) : remoteLoads.get(page);
		}
		if (start != null) {
			String mode = (remote != null && remote) ? "remote" : "local";
			GATrackWrapperBase.trackEvent(GA_CATEGORY, page + "_" + step, mode, (int) (System.currentTimeMillis() - start));
		}
	}

	/**
	 * Logs the finished durations and forgets them.
	 */
	public synchronized void dumpAllRecord() {
		for (Map.Entry<String, Long> e : records.entrySet()) {
			LogUtils.i("duration %s: %d ms", e.getKey(), e.getValue());
		}
		records.clear();
	}
}
