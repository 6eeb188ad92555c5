/*
 * Tracks which version of each target is installed for each game id in a nested map. The map is
 * loaded lazily from the persistent store under RMS_GAME_VERSION and written back whole after
 * every change. It also holds at most one active GameDownloadView session: startDownload opens the
 * session, downloadFinished records the new version and frees the slot, and downloadFailed frees
 * it without a record.
 */
package com.jalvedex.game;

import android.view.ViewGroup;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.util;
import com.jalvedex.view.GameDownloadView;

import java.util.HashMap;

public class GameVersion {
	public static final String RMS_GAME_VERSION = "papayagameversion";
	private HashMap<Integer, HashMap<String, Integer>> _versionMap;
	private GameDownloadView _downloadView = null;
	
	/**
	 * Gives -1 when the game id or the target has no recorded version, so any real version
	 * compares higher.
	 */
	public synchronized int getLocalVersion(int id, String target) {
		ensureMap();
		int version = -1;
		HashMap<String, Integer> versionMap = _versionMap.get(id);
		if (versionMap != null && versionMap.containsKey(target)) {
			version = versionMap.get(target);
		}
		return version;
	}
	
	/**
	 * Creates the inner map for a new game id and persists the whole map on every call.
	 */
	public synchronized void setLocalVersion(int id, String target, int version) {
		ensureMap();
		HashMap<String, Integer> versionMap = _versionMap.get(id);
		if (versionMap == null) {
			versionMap = new HashMap<String, Integer>();
			_versionMap.put(id, versionMap);
		}
		versionMap.put(target, version);
		LogUtils.i("update game version %d, %s, %d", id, target, version);
		saveStorage();
	}
	
	public synchronized void saveStorage() {
		util.write(RMS_GAME_VERSION, util.dumps(_versionMap));
	}
	
	/**
	 * Refuses with false while a session exists; the slot is freed only by downloadFinished or
	 * downloadFailed.
	 */
	public synchronized boolean startDownload(int id, String target, String name) {
		boolean started = false;
		if (_downloadView != null) {
			LogUtils.w("Won't start a new download session, a session in processing...");
		} else {
			_downloadView = new GameDownloadView(Papaya.getApplicationContext());
			_downloadView.startDownload(id, target, name);
			started = true;
		}
		return started;
	}
	
	/**
	 * Without a session it only logs and adds nothing.
	 */
	public void showDownloadView(ViewGroup parentView, ViewGroup.LayoutParams lp) {
		if (_downloadView != null) {
			_downloadView.setLayoutParams(lp);
			ViewUtils.addView(parentView, _downloadView);
		} else {
			LogUtils.w("no download session");
		}
	}
	
	public boolean hasDownloadView() {
		return (_downloadView != null);
	}
	
	public GameDownloadView getDownloadView() {
		return _downloadView;
	}
	
	public void downloadFinished(int id, String target, int version) {
		_downloadView = null;
		setLocalVersion(id, target, version);
	}
	
	public void downloadFailed(int id, String target) {
		_downloadView = null;
	}
	
	@SuppressWarnings("unchecked")
	private void ensureMap() {
		if (_versionMap == null) {
			if (util.exist(RMS_GAME_VERSION)) {
				// read
				byte[] data = util.read(RMS_GAME_VERSION);
				if (data != null) {
					try {
						_versionMap = (HashMap<Integer, HashMap<String, Integer>>) util.loads(data);
					} catch (Exception ex) {
						LogUtils.w(ex, "Failed to loads versionMap");
					}
				}
			}
			if (_versionMap == null) {
				_versionMap = new HashMap<Integer, HashMap<String,Integer>>();
			}
		}
	}

	/**
	 * Persists the empty map, so the cleared state survives a restart.
	 */
	public void clear() {
		ensureMap();		
		_versionMap.clear();
		saveStorage();
	}
}
