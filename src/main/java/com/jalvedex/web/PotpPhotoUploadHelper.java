package com.jalvedex.web;

import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

/**
 * Uploads photos taken for a page and hands the results back to it. The photo is posted with its
 * upload id "hash-id"; the server answers later with command 71, which names that id (with or
 * without the hash). The page is told through photouploaded(1, pid) or photouploaded(0, 0).
 */
public class PotpPhotoUploadHelper implements UrlRequest.RequestDelegate {
	private static final HashMap<Integer, PotpPhotoUploadHelper> uploads = new HashMap<Integer, PotpPhotoUploadHelper>();
	private static int nextUploadId = 1;

	private final int senderHash;
	private final int uploadId;
	private final WeakReference<WebViewController> controllerRef;

	private PotpPhotoUploadHelper(WebViewController controller, int uploadId) {
		this.controllerRef = new WeakReference<WebViewController>(controller);
		this.senderHash = System.identityHashCode(controller) & 0x7fffffff;
		this.uploadId = uploadId;
	}

	/**
	 * Posts a JPEG photo for the page of controller. type is the page action that asked for it,
	 * "changehp" (portrait) or "uploadphoto" (circle photo).
	 * @return the upload id
	 */
	public static int uploadPhoto(WebViewController controller, String type, byte[] jpeg) {
		PotpPhotoUploadHelper helper;
		synchronized (uploads) {
			helper = new PotpPhotoUploadHelper(controller, nextUploadId++);
			uploads.put(helper.uploadId, helper);
		}
		URL url = WebUtils.createURL("json_uploadphoto");
		if (url == null) {
			onImageUploadFailed(helper.uploadId);
			return helper.uploadId;
		}
		UrlRequest req = new UrlRequest(url, false);
		req.addPostParam("type", type);
		req.addPostParam("uploadid", helper.senderHash + "-" + helper.uploadId);
		req.addPostParam("photo", jpeg, 2);
		req.setRequireSid(true);
		req.setConnectionType(1);
		req.setDelegate(helper);
		req.start(false);
		LogUtils.i("upload photo %s, %d bytes, id %d", type, jpeg.length, helper.uploadId);
		return helper.uploadId;
	}

	public static void onImageUploaded(int uploadId, int pid) {
		PotpPhotoUploadHelper h = take(uploadId, -1);
		if (h != null) {
			h.notifyPage(true, pid);
		}
	}

	public static void onImageUploadFailed(int uploadId) {
		PotpPhotoUploadHelper h = take(uploadId, -1);
		if (h != null) {
			h.notifyPage(false, 0);
		}
	}

	/**
	 * For an upload id "hashCode-uploadId"; ids of another sender are left alone.
	 */
	public static void fireImageUploaded(int hashCode, int uploadId, int pid) {
		PotpPhotoUploadHelper h = take(uploadId, hashCode);
		if (h != null) {
			h.notifyPage(true, pid);
		}
	}

	public static void fireImageUploadFailed(int hashCode, int uploadId) {
		PotpPhotoUploadHelper h = take(uploadId, hashCode);
		if (h != null) {
			h.notifyPage(false, 0);
		}
	}

	/**
	 * Removes and returns the upload with that id; with a hash (not -1) only when it matches.
	 */
	private static PotpPhotoUploadHelper take(int uploadId, int hashCode) {
		synchronized (uploads) {
			PotpPhotoUploadHelper h = uploads.get(uploadId);
			if (h == null || (hashCode != -1 && h.senderHash != hashCode)) {
				LogUtils.w("unknown photo upload %d-%d", hashCode, uploadId);
				return null;
			}
			uploads.remove(uploadId);
			return h;
		}
	}

	private void notifyPage(final boolean ok, final int pid) {
		LogUtils.i("photo upload %d: %s, pid %d", uploadId, ok, pid);
		ViewUtils.runInHandlerThread(new Runnable() {
			@Override
			public void run() {
				if (!ok) {
					ViewUtils.showToast(Papaya.getString("fail_to_upload_photo"), Toast.LENGTH_SHORT);
				}
				WebViewController c = controllerRef.get();
				PPYWebView view = c != null ? c.getTopWebView() : null;
				if (view != null) {
					view.noWarnCallJS("photouploaded", LangUtils.format("photouploaded(%d, %d)", ok ? 1 : 0, pid));
				}
			}
		});
	}

	@Override
	public void requestFailed(UrlRequest request, int statusCode) {
		LogUtils.w("Failed to post photo %d, status %d", uploadId, statusCode);
		onImageUploadFailed(uploadId);
	}

	@Override
	public void requestFinished(UrlRequest request) {
		// The result comes with command 71.
		if (LogUtils.D) {
			LogUtils.d("photo %d posted", uploadId);
		}
	}
}
