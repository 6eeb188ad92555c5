/*
 * Covers the photo paths of the web pages: a page asking for a photo through its script bridge,
 * the native TakePhotoBridge, the post-message screen, portrait and circle uploads, and saving a
 * cached picture to the album and sending it on. The gallery and camera are played by answering
 * the activity's pending start-for-result through its ShadowActivity. Uploads are checked on the
 * WebBackend side: photos lists each user's uploads by uid, and pictures holds the uploaded bytes
 * by picture ID. Pictures handed back to callers are content URIs, which are read through the
 * app's content resolver.
 */
package com.jalvedex.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import backend.WebBackend;

import com.jalvedex.AppHost;
import com.jalvedex.CacheManagerBase;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.TakePhotoBridge;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class PhotoTest {
	/** A picture in the gallery: a 200x100 PNG file. */
	private static Uri galleryPicture() throws Exception {
		// The same file in the app cache dir is rewritten on each call, so every pick gets a fresh
		// 200x100 picture.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", f);
		return Uri.fromFile(f);
	}

	/** The gallery answers the last request of a with picture. */
	private static void pick(Activity a, Uri picture) {
		ShadowActivity s = shadowOf(a);
		// getNextStartedActivityForResult takes the request off the shadow's queue, so each pick
		// answers the next unanswered request.
		ShadowActivity.IntentForResult asked = s.getNextStartedActivityForResult();
		assertNotNull("no picture asked for", asked);
		// As a gallery reply does, the result carries only the data URI.
		s.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picture));
	}

	/** The picture a page reads from contentUri (left open: closing it needs java.io opened to Robolectric). */
	private static Bitmap open(String contentUri) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(contentUri));
		// decodeStream returns null when the bytes are not a picture, and the size checks that
		// follow then throw.
		return BitmapFactory.decodeStream(in);
	}

	@Test
	public void aPhotoTakenForThePageComesBackAsAContentUri() throws Exception {
		WebActivity circles = Pages.tab(EntryActivity.IDX_CIRCLE);
		PPYWebView v = Pages.shown(circles.getWebViewController(), "<h1>Circles</h1>");
		// Takes the javascript:Papaya.takePhoto_ link, cuts out the argument between the first
		// "('" and the last "')", and turns &quot; back into quotes, then calls the bridge method
		// with it as the link would.
		String call = Pages.link(v, "javascript:Papaya.takePhoto_");
		v.getPapayaScript().takePhoto_(call.substring(call.indexOf("('") + 2, call.lastIndexOf("')")).replace("&quot;", "\""));
		AppHost.idle(100);
		pick(circles, galleryPicture());

		// Captures the content URI that the phototaken callback received after 'p1' and 1.
		Matcher m = Pattern.compile("phototaken\\('p1', 1, '(content://[^']+)'\\)").matcher(String.join("\n", PageEngine.of(v).js));
		assertTrue(m.find());
		Bitmap saved = open(m.group(1));
		// The 200x100 gallery picture comes back at 128x64, so it was scaled down and the 2:1
		// aspect ratio was kept.
		assertEquals(128, saved.getWidth());
		assertEquals(64, saved.getHeight());

		// the native bridge, as a game uses it, hands its receiver such a URI too
		final String[] got = new String[1];
		// The one-element array lets the anonymous receiver store the path, or "cancel", where the
		// test can read it.
		TakePhotoBridge.startTakenPhoto(circles, new TakePhotoBridge.Receiver() {
			public void onPhotoTaken(String path) {
				got[0] = path;
			}

			public void onPhotoCancel() {
				got[0] = "cancel";
			}
		}, new TakePhotoBridge.Config(1, Bitmap.CompressFormat.PNG, 50, 50, 90));
		pick(circles, galleryPicture());
		// With the config given here, the 200x100 picture is read back 50 pixels wide from the URI
		// that the receiver got.
		assertEquals(50, open(got[0]).getWidth());
	}

	@Test
	public void thePageHearsOfAGalleryThatCannotOpen() throws Exception {
		WebActivity circles = Pages.tab(EntryActivity.IDX_CIRCLE);
		PPYWebView v = Pages.shown(circles.getWebViewController(), "<h1>Circles</h1>");
		String call = Pages.link(v, "javascript:Papaya.takePhoto_");
		// With checkActivities on, starting an activity that nothing resolves throws, so the
		// gallery cannot open and the page must get phototaken with 0 and null.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		v.getPapayaScript().takePhoto_(call.substring(call.indexOf("('") + 2, call.lastIndexOf("')")).replace("&quot;", "\""));
		AppHost.idle(100);
		assertTrue(PageEngine.of(v).ran("phototaken('p1', 0, null)"));
	}

	@Test
	public void thePostMessageScreenUploadsThePickedPhotoForItsPage() throws Exception {
		WebActivity circles = Pages.tab(EntryActivity.IDX_CIRCLE);
		PPYWebView v = Pages.shown(circles.getWebViewController(), "<h1>Circles</h1>");
		Pages.tap(v, Pages.link(v, "papaya://go"));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// PostMsgActivity is built and set up from the intent that the go link started, since the
		// shadow application only records that start.
		PostMsgActivity post = Robolectric.buildActivity(PostMsgActivity.class, started).setup().get();

		CustomDialog chooser = (CustomDialog) ShadowDialog.getLatestDialog();
		// Row 1 of the chooser leads to the gallery pick that follows; in the next test, row 0
		// opens the camera.
		chooser.getListView().performItemClick(null, 1, 1);
		pick(post, galleryPicture());
		PPYWebView page = Pages.shown(post.getWebViewController(), "<h1>Post a message</h1>");
		int uid = SocialSessionInternal.getInstance().getUID();
		AppHost.runUntil(() -> WebBackend.photos.containsKey(uid), 10000);
		// Each stored upload is an array whose element 0 is the upload kind and element 2 is the
		// picture ID in WebBackend.pictures.
		String[] photo = WebBackend.photos.get(uid).get(0);
		assertEquals("uploadphoto", photo[0]);
		// the photo's bytes came with it (through the POTP tunnel)
		assertNotNull(ImageIO.read(new ByteArrayInputStream(WebBackend.pictures.get(Integer.parseInt(photo[2])))));
		// The page must hear of success with the same picture ID that the server stored.
		AppHost.runUntil(() -> PageEngine.of(page).ran("photouploaded(1, " + photo[2] + ")"), 10000);
	}

	@Test
	public void portraitAndCirclePhotosChosenFromThePageAreUploaded() throws Exception {
		WebActivity circles = Pages.tab(EntryActivity.IDX_CIRCLE);
		PPYWebView v = Pages.shown(circles.getWebViewController(), "<h1>Circles</h1>");
		int uid = SocialSessionInternal.getInstance().getUID();

		Pages.tap(v, Pages.link(v, "papaya://changehp"));
		((CustomDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		pick(circles, galleryPicture());
		AppHost.runUntil(() -> WebBackend.photos.containsKey(uid), 10000);
		String[] portrait = WebBackend.photos.get(uid).get(0);
		// The portrait upload is recorded under the kind changehp, first in the user's list.
		assertEquals("changehp", portrait[0]);
		AppHost.runUntil(() -> PageEngine.of(v).ran("photouploaded(1, " + portrait[2] + ")"), 10000);

		// the camera leaves its picture where the app asked it to
		Pages.tap(v, Pages.link(v, "papaya://uploadphoto"));
		((CustomDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		ShadowActivity.IntentForResult camera = shadowOf(circles).getNextStartedActivityForResult();
		// The camera request names its output file through EXTRA_OUTPUT; the test writes a 300x200
		// JPEG there itself and creates the directory first.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shot.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", shot);
		// The result intent is null because the picture is already in the file the app asked for.
		shadowOf(circles).receiveResult(camera.intent, Activity.RESULT_OK, null);
		AppHost.runUntil(() -> WebBackend.photos.get(uid).size() == 2, 10000);
		// The camera upload is the second entry in the user's list, at index 1.
		String[] photo = WebBackend.photos.get(uid).get(1);
		assertEquals("uploadphoto", photo[0]);
		AppHost.runUntil(() -> PageEngine.of(v).ran("photouploaded(1, " + photo[2] + ")"), 10000);
	}
	@Test
	public void aPagePictureIsSavedToTheAlbumAndHandedToPicasa() throws Exception {
		WebActivity circles = Pages.tab(EntryActivity.IDX_CIRCLE);
		PPYWebView v = Pages.shown(circles.getWebViewController(), "<h1>Circles</h1>");
		// The picture to be saved is the logo in the web cache.
		CacheManagerBase.getWebCache().saveCacheWebFile("static_logo.png", Pages.png(20, 10));
		ShadowContentResolver album = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());

		Pages.tap(v, Pages.link(v, "papaya://savetoalbum"));
		assertTrue(PageEngine.of(v).ran("photosaved(1, \"photo1\")"));
		// The first media-store insert names the picture photo1, the same name the page's
		// photosaved callback reported.
		ContentValues saved = album.getInsertStatements().get(0).getContentValues();
		assertEquals("photo1", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

		// without the uploader app the page hears of the failure
		Pages.tap(v, Pages.link(v, "papaya://uploadtopicasa"));
		assertTrue(PageEngine.of(v).ran("picasaupload(0, \"photo1\")"));
		// Registers an uploader activity that accepts image/jpeg sends; once it is present, the
		// same tap reports success and sends the picture to that package.
		ComponentName uploader = new ComponentName("com.google.android.apps.uploader", "com.google.android.apps.uploader.picasa.PicasaSettingsActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(uploader);
		IntentFilter sends = new IntentFilter(Intent.ACTION_SEND);
		sends.addDataType("image/jpeg");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(uploader, sends);
		Pages.tap(v, Pages.link(v, "papaya://uploadtopicasa"));
		assertTrue(PageEngine.of(v).ran("picasaupload(1, \"photo1\")"));
		Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(uploader.getPackageName(), sent.getPackage());
		assertEquals(2, album.getInsertStatements().size());
		assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
