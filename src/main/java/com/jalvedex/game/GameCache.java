/*
 * Maps resource keys to a downloaded cache file or to a bundled asset named in game-resources.lst,
 * and fetches missing keys from the server. Lookups check the cache file first and then the asset
 * list. A miss goes to addRequest, which queues the key and marks it in _requested. sendRequestIf
 * moves up to five queued requests into the pending queue and sends them as one command 76. The
 * server answers with command 23, which handleServerResponse takes: it drops the pending entry,
 * sends more requests, saves any bytes, notifies the engine and clears the mark. Keys containing
 * "face" skip the lookup the first time they are seen, so they are always requested once. The
 * class also keeps per-game script files and a GameVersion.
 */
package com.jalvedex.game;

import android.content.Context;

import com.jalvedex.Papaya;
import com.jalvedex.base.CmdHandler;
import com.jalvedex.base.StorageCache;
import com.jalvedex.utils.CacheFileDescriptor;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Vector;

public class GameCache extends StorageCache implements CmdHandler {
	/**
	 * Filled line by line from game-resources.lst; bundleFD matches against it after
	 * normalizeAssetName, while isFile matches the raw path.
	 */
	private HashSet<String> _assets = new HashSet<String>(1000);
	/**
	 * Every parent prefix of each listed asset, so isDirectory can answer for folders that are
	 * never listed themselves.
	 */
	private HashSet<String> _assets_dir = new HashSet<String>(1000);
	
	/**
	 * Keys requested but not yet answered; the two-argument lookup returns null for these.
	 */
	private HashSet<String> _requested = new HashSet<String>(); //new requested
	private HashSet<String> _requestedFace=new HashSet<String>();//face requested
	/**
	 * Requests already sent and awaiting a command 23 reply; sendRequestIf keeps this at five or
	 * fewer.
	 */
	private Vector _pendingRequestQueue = new Vector();
	/**
	 * Requests waiting to be sent; re-requested keys move to the front.
	 */
	private Vector _requestQueue = new Vector();
	
	private GameVersion _version = new GameVersion();
	
	public GameCache(String cacheDirName, Context context) {
		super(cacheDirName, context);
		// Command 23 replies are routed to handleServerResponse.
		Papaya.papaya.registerCmds(this, new int[] { 23 });
	}

	/**
	 * Rebuilds the asset sets and forgets in-flight and face marks, so those keys are looked up
	 * and requested afresh.
	 */
	protected boolean doInitCache() {
		collectAssets();
		_requested.clear();
		_requestedFace.clear();
		return true;
	}
	
	/**
	 * Cache file names come from IOUtils.md5 of the key rather than from the key itself.
	 */
	protected String keyToStoreName(String key) {
		return IOUtils.md5(key);
	}
	
	/*asset*/
	public static String normalizeAssetName(String key) {
		// Drops "." and ".." parts instead of resolving them: "img/../a.png" gives
		// "game-resources/img/a.png", "a.png" gives "game-resources/a.png", and "img/." gives
		// "game-resources/img/", because the slash after "img" is added before the skipped last
		// part.
		String assetName;
		if (key.contains("/")==false) { //common file
			assetName = "game-resources" + "/" + key;
		}
		else {
			String [] parts=key.split("/");
			// Paired with the release call below, which yields the finished string.
			StringBuilder sb=LangUtils.acquireStringBuilder(key.length());
			sb.append("game-resources").append('/');
			int count=parts.length;
			for (int i=0;i<count;++i) {
				String part=parts[i];
				if (part.equals("..")||part.equals(".")) { //ignore
					continue;
				}
				sb.append(part);
				if (i<count-1) {
					sb.append('/');
				}
			}
			assetName=LangUtils.releaseStringBuilder(sb);
		}
		return assetName;
	}
	
	public CacheFileDescriptor cacheFD(String key) {
		File cacheFile = getCacheFile(key);
		return (cacheFile.exists() ? new CacheFileDescriptor(cacheFile) : null);
	}

	public CacheFileDescriptor bundleFD(String key) {
		String assetName = normalizeAssetName(key);
		if (_assets.contains(assetName)) {
			return new CacheFileDescriptor(assetName);
		}
		else return null;
	}
	
	/**
	 * A downloaded file wins over the bundled asset with the same key.
	 */
	public synchronized CacheFileDescriptor cacheOrBundleFD(String key) {
		CacheFileDescriptor cfd= cacheFD(key);
		if (cfd==null) {
			cfd=bundleFD(key);
		}
		return cfd;
	}

	/**
	 * Returns null for a key still in flight. The first time a "face" key is seen it is only
	 * recorded and not looked up, so with autoRequestIfNil it gets requested; later calls look it
	 * up normally.
	 */
	public CacheFileDescriptor cacheOrBundleFD(String key,boolean autoRequestIfNil) {
		CacheFileDescriptor cfd=null;
		if(_requested.contains(key)){//downloading
			return cfd;
		}
		if(key.contains("face")&&!_requestedFace.contains(key)){ 
			//face will always have a place holder 
			//but request them if not freezed and it's the first time
			_requestedFace.add(key);
		}else{
			cfd= cacheFD(key);
			if(cfd==null){//not found in cache
				cfd=bundleFD(key);
			}
		}
		if (cfd==null && autoRequestIfNil) {
			addRequest(key,-1);
			sendRequestIf();
		}
		return cfd;
	}
	
	//you should check nil to know whether the file is being downloaded. 
	//for the best performance, use cacheOrBundleFD, to reduce file access number.
	public synchronized String getFullPath(String key) {
		File cacheFile = getCacheFile(key);
		String path = null;
		if (cacheFile.exists()) {
			path = cacheFile.getAbsolutePath();
		} else {
			String assetName = normalizeAssetName(key);
			if (_assets.contains(assetName)) {
				path = assetName;
			}
		}
		return path;
	}
	
	/**
	 * @param always 是否总是请求
	 */
	public synchronized boolean requestData(String key,boolean always) {
		CacheFileDescriptor fd=null;
		boolean requested=false;
		if(key.contains("face")&&!_requestedFace.contains(key)){
			_requestedFace.add(key);
		}else{
			fd=cacheOrBundleFD(key);
		}
		if (fd==null) {//not exists
			addRequest(key,-1); //add request to queue
			requested=true;
		}
		else if(always){//exists,but always refresh
			addRequest(key,fd.length());
			requested=true;
		}
		sendRequestIf();
		return requested;
	}
	
	private int findPending(String key) {
		for (int i = 0; i < _pendingRequestQueue.size(); ++i) {
			GameCacheRequest request = (GameCacheRequest) _pendingRequestQueue.elementAt(i);			
			if (request.key.equals(key)) {
				return i;
			}
		}
		return -1;
	}
	
	private GameCacheRequest findRequest(String key) {
		for (int i = 0; i < _requestQueue.size(); ++i) {
			GameCacheRequest request = (GameCacheRequest) _requestQueue.elementAt(i);			
			if (request.key.equals(key)) {
				return (GameCacheRequest) _requestQueue.elementAt(i);
			}
		}
		return null;
	}
	
	/**
	 * A key already pending is ignored. Otherwise it is marked in flight and either appended as a
	 * new request or, if it is already queued, moved to the front; a moved request keeps its
	 * original localSize, where -1 means there is no local copy.
	 */
	private void addRequest(String key, int localSize) {
		if (findPending(key) != -1) {//the request is pending
			return;			
		}
		_requested.add(key);
		GameCacheRequest request = findRequest(key);
		if (request == null) {
			request = new GameCacheRequest(key, localSize);
			_requestQueue.add(request);
		} else {
			// move it to front
			_requestQueue.remove(request);
			_requestQueue.insertElementAt(request, 0);
		}
	}

	// send requestQueue to server
	public void sendRequestIf() {
		if (_pendingRequestQueue.size() >= 5)
			return; //jam now, bye
		if (_requestQueue.isEmpty())
			return;//no requests

		// limit max pending to max 5 to ensure no jamming issue
		Vector sendCmds = new Vector();//[cmd,(key,localSize)...]
		// First element is the command id, followed by key and localSize pairs.
		sendCmds.add(Integer.valueOf(76));
		while (_requestQueue.isEmpty() == false
				&& _pendingRequestQueue.size() < 5) {
			GameCacheRequest request = (GameCacheRequest) _requestQueue.remove(0);
			_pendingRequestQueue.add(request); //add to pending queue
			sendCmds.add(request.key);
			sendCmds.add(Integer.valueOf(request.localSize));
			if (LogUtils.D)
				LogUtils.d("request %s, %d", request.key, request.localSize);
		}
		// send cmds
		if (sendCmds.size() > 1) {
			try {
				if (Papaya.papaya.isConnected()) {
					Papaya.papaya.send(sendCmds);
				} else {
					LogUtils.w("failed to send %s", sendCmds);
				}
			} catch (Exception ex) {
				LogUtils.e(ex, "in requestData");
			}
		}
	}
	
	/**
	 * Reads the whole resource into memory; a null key or a missing resource gives null.
	 */
	public synchronized byte[] data(String key) {
		byte[] data = null;
		if (key != null) {
			CacheFileDescriptor cfd = cacheOrBundleFD(key);
			if (cfd != null) {				
				data = IOUtils.dataFromStream(cfd.openInput());
			}
		}
		return data;
	}

	private void collectAssets() {
		try {
			InputStream is = context.getAssets().open("game-resources.lst");
			IOUtils.linesFromStream(is, _assets);
			// collect every parent directory of each asset
			for (String asset : _assets) {
				int index;
				// Walks up each path: "game-resources/img/a.png" adds "game-resources/img" and
				// then "game-resources".
				while ((index = asset.lastIndexOf('/')) != -1) {
					asset = asset.substring(0, index);
					_assets_dir.add(asset);
				}
			}
		} catch (Exception ex) {
			// Any failure is only logged, which can leave the asset sets empty or partly filled,
			// so lookups fall back to the cache only.
			LogUtils.w(ex, "collectAssets");
		}
	}

	/**
	 * Expects [23, key] when no data came back, or [23, key, bytes] when it did.
	 */
	public synchronized void handleServerResponse(Vector<Object> data) {
		int cmd = LangUtils.intValue(data.get(0));//cmd
		if (cmd == 23) {
			String key = (String) data.get(1);
			int pendingIndex = findPending(key);
			if (pendingIndex != -1) {
				GameCacheRequest request = (GameCacheRequest) _pendingRequestQueue.remove(pendingIndex);
			}
			else {
				LogUtils.w("not found in pending %s", key);
			}
			// try send more cmds
			sendRequestIf();
			if (data.size() == 2) {//no image here
				// no cached & downloaded
				CacheFileDescriptor cfd = cacheOrBundleFD(key);
				if (cfd == null) {
					if (LogUtils.I)
						LogUtils.i("nil fd %s", key);
					// Without data and still without a local copy, the key is queued again.
					requestData(key,false);
				}
			}
			else if (data.get(2) != null) {//have image here
				byte[] bytes = (byte[]) data.get(2);
				if (!saveBytesWithKey(key, bytes)) {
					LogUtils.w("failed to save cache file %s", key);
				}
			}
			//notify engine
			if (CanvasActivity.instance != null) {
				try {
					// Status 1 is passed to the engine whether or not bytes arrived or were saved;
					// engine failures are logged and not rethrown.
					CanvasActivity.instance.engine.requestResponsed(key, 1);
				} catch (Exception ex) {
					LogUtils.e("resource response: "+ ex);
				}
			}
			//after request complete
			_requested.remove(key);
		}
		else {
			LogUtils.w("unhandled cmd %d", cmd);
		}
	}

	protected void doClose() {
		// Marks a running download view as closed when the cache shuts down.
		if (_version.getDownloadView() != null) {
			_version.getDownloadView().setClose(true);			
		}
	}

	public GameVersion getVersion() {
		return _version;
	}
	
	public boolean clearCache() {
		// Forgets request marks and stored game versions before the base class clears the files.
		_requested.clear();
		_requestedFace.clear();
		_version.clear();
		return super.clearCache();
	}

	public boolean exist(String path) {
		// Checks only the bundled asset list against the raw path, without normalization; cached
		// downloads are not considered.
		return isFile(path) || isDirectory(path);
	}

	public boolean isFile(String path) {
		return _assets.contains(path);
	}

	public boolean isDirectory(String path) {
		return _assets_dir.contains(path);
	}
	public void close(){
		super.close();
	}
	
	/**
	 * Drops queued and pending requests and in-flight marks; face marks stay, so seen face keys
	 * are not requested again automatically.
	 */
	public synchronized void clearRequest(){
		_pendingRequestQueue.clear();
		_requestQueue.clear();
		_requested.clear();
	}

	public boolean existResource(String key) {
		// A key in flight counts as absent even when a bundled copy exists.
		if (_requested.contains(key)) //request already in the queue
			return false;
		else {
			String fullpath = getFullPath(key);
			return fullpath!=null;
		}
	}

	public boolean requestResource(String key) {
		boolean requested = false;
		if (!existResource(key)) {
			requested = true;
			addRequest(key, -1);
			sendRequestIf();
		}
		return requested;

	}

	public boolean expireResource(String key) {
		CacheFileDescriptor file = cacheOrBundleFD(key);
		return file != null && file.remove();
	}

	public Object resourceImage(String key) {
		CacheFileDescriptor fd= cacheOrBundleFD(key);
		return (fd!=null?ViewUtils.bitmapFromFD(fd):null);
	}
	
	/**
	 * Get cached script content
	 */
	@CheckForNull
	public synchronized byte[] getScript(int gameID){
		// One file per game id, named "__script__" plus the id, inside the cache directory; may
		// return null.
		File file = new File(dir,"__script__"+gameID);
		return IOUtils.dataFromFile(file);
	}
	
	/**
	 * Save script content in proper place
	 */
	public synchronized void saveScript(int gameID,byte[] data){
		File file = new File(dir,"__script__"+gameID);
		IOUtils.writeBytesToFile(file, data);
	}

	@Override
	public boolean isInAssets(String key) {
		return _assets.contains(key);
	}
}
