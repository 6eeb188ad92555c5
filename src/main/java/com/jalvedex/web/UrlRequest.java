package com.jalvedex.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.MainThreadCallback;
import com.jalvedex.utils.ViewUtils;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * One HTTP request, queued in Papaya.webDispatcher, which runs it over HTTP or tunnels it through
 * POTP. The delegate is told the outcome; a delegate that implements MainThreadCallback is told
 * on the main thread, any other on the thread that finished the request.
 */
public class UrlRequest {

	public interface RequestDelegate {
		void requestFailed(UrlRequest request, int statusCode);

		void requestFinished(UrlRequest request);
	}

	/**
	 * One post parameter: a String, or bytes sent as a file part of the given type.
	 */
	static final class PostParam {
		final String name;
		final Object value;
		final int type;

		PostParam(String name, Object value, int type) {
			this.name = name;
			this.value = value;
			this.type = type;
		}
	}

	/**
	 * Decoded bitmaps of cacheable requests, keyed by URL, bounded by their byte size.
	 */
	private static final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	public int connectTimeout = 15000;
	public int readTimeout = 30000;

	private URL url;
	private URL redirectUrl;
	private boolean cacheable;
	private boolean requireSid = true;
	private boolean dispatchable;
	private int connectionType;
	private File saveFile;
	private byte[] data;
	private Bitmap bitmap;
	private RequestDelegate delegate;
	private final ArrayList<PostParam> postParams = new ArrayList<PostParam>(2);

	public UrlRequest() {
	}

	public UrlRequest(@CheckForNull URL url, boolean cacheable) {
		this.url = url;
		this.cacheable = cacheable;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) {
		this.url = url;
	}

	public URL getRedirectUrl() {
		return redirectUrl;
	}

	void setRedirectUrl(URL redirectUrl) {
		this.redirectUrl = redirectUrl;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	public void setCacheable(boolean cacheable) {
		this.cacheable = cacheable;
	}

	public boolean isRequireSid() {
		return requireSid;
	}

	public void setRequireSid(boolean requireSid) {
		this.requireSid = requireSid;
	}

	/**
	 * A dispatchable reply is a JSON array of payload arrays, each handed to
	 * SocialInternalBase.handleResponse.
	 */
	public void setDispatchable(boolean dispatchable) {
		this.dispatchable = dispatchable;
	}

	/**
	 * 0 is plain HTTP; 1 always goes through POTP.
	 */
	public int getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(int connectionType) {
		this.connectionType = connectionType;
	}

	/**
	 * Where the reply is written. A cacheable request without its own file uses the web cache
	 * file of its URL, which findRequestInCache and getCachedBitmap read back.
	 */
	@CheckForNull
	public File getSaveFile() {
		if (saveFile == null && cacheable && url != null) {
			WebCache cache = CacheManagerBase.getWebCache();
			return cache != null ? cache.cachedFile(url.toString(), false) : null;
		}
		return saveFile;
	}

	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	@CheckForNull
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
		this.bitmap = null;
	}

	public long getDataLength() {
		return data == null ? 0 : data.length;
	}

	public void setDelegate(@CheckForNull RequestDelegate delegate) {
		this.delegate = delegate;
	}

	public void addPostParam(String name, String value) {
		postParams.add(new PostParam(name, value, 0));
	}

	public void addPostParam(String name, byte[] value, int type) {
		postParams.add(new PostParam(name, value, type));
	}

	List<PostParam> getPostParams() {
		return postParams;
	}

	/**
	 * Queues the request: at the front of the queue when insert is true, else at its end.
	 */
	public void start(boolean insert) {
		WebDispatcher dispatcher = Papaya.webDispatcher;
		if (dispatcher == null) {
			LogUtils.w("no web dispatcher, request not started: %s", url);
			return;
		}
		if (insert) {
			dispatcher.insertRequest(this);
		} else {
			dispatcher.appendRequest(this);
		}
	}

	/**
	 * Takes the request off the queue and drops its delegate, so no callback follows.
	 */
	public void cancel() {
		delegate = null;
		WebDispatcher dispatcher = Papaya.webDispatcher;
		if (dispatcher != null) {
			dispatcher.removeRequest(this);
		}
	}

	/**
	 * Loads the data from the save file when it holds a copy.
	 */
	public boolean findRequestInCache() {
		File file = getSaveFile();
		if (file != null && file.exists()) {
			byte[] cached = IOUtils.dataFromFile(file);
			if (cached != null) {
				setData(cached);
				return true;
			}
		}
		return false;
	}

	/**
	 * The data decoded as an image; null when it is none.
	 */
	@CheckForNull
	public Bitmap getBitmap() {
		if (bitmap == null && data != null) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap != null && cacheable && url != null) {
				bitmapCache.put(url.toString(), bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * The image of url from memory, else from its web cache file; null when neither holds it.
	 */
	@CheckForNull
	public static Bitmap getCachedBitmap(URL url) {
		if (url == null) {
			return null;
		}
		String key = url.toString();
		Bitmap b = bitmapCache.get(key);
		if (b == null || b.isRecycled()) {
			b = null;
			WebCache cache = CacheManagerBase.getWebCache();
			File file = cache != null ? cache.cachedFile(key, true) : null;
			if (file != null) {
				b = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (b != null) {
					bitmapCache.put(key, b);
				}
			}
		}
		return b;
	}

	public void fireRequestFinished() {
		if (dispatchable) {
			dispatchPayloads();
		}
		fireRequest(true, 0);
	}

	void fireRequestFailed(final int statusCode) {
		fireRequest(false, statusCode);
	}

	/**
	 * Tells the delegate that the request finished, or failed with statusCode; on the main thread
	 * when the delegate is a MainThreadCallback.
	 */
	private void fireRequest(final boolean finished, final int statusCode) {
		final RequestDelegate d = delegate;
		if (d == null) {
			return;
		}
		if (d instanceof MainThreadCallback) {
			ViewUtils.runInHandlerThread(new Runnable() {
				public void run() {
					notifyDelegate(d, finished, statusCode);
				}
			});
		} else {
			notifyDelegate(d, finished, statusCode);
		}
	}

	private void notifyDelegate(RequestDelegate d, boolean finished, int statusCode) {
		try {
			if (finished) {
				d.requestFinished(this);
			} else {
				d.requestFailed(this, statusCode);
			}
		} catch (Exception e) {
			LogUtils.e(e, "Failed in %s of %s", finished ? "requestFinished" : "requestFailed", url);
		}
	}

	private void dispatchPayloads() {
		String json = LangUtils.utf8String(data, null);
		if (LangUtils.isEmpty(json)) {
			return;
		}
		final JSONArray payloads;
		try {
			payloads = new JSONArray(json);
		} catch (Exception e) {
			LogUtils.w("reply of %s is no payload list: %s", url, json);
			return;
		}
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				for (int i = 0; i < payloads.length(); i++) {
					JSONArray payload = payloads.optJSONArray(i);
					if (payload != null) {
						SocialInternalBase.getInstance().handleResponse(payload);
					}
				}
			}
		});
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + url + "]";
	}
}
