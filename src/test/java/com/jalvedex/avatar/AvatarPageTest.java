/*
 * Tests the bridge between the avatar editor and its embedded web page. The page calls the editor
 * through getPapayaScript(), and the editor runs JavaScript functions on the page, which the
 * PageEngine shadow records so tests can check them with ran(...). Each test opens the editor from
 * a logged-in EntryActivity and waits in page() until the page has run webloaded(). It then drives
 * the wish list, gender switch, album save, comment and back-key paths, checking the outcome
 * against the server-side AvatarBackend account. The editor is closed after each test.
 */
package com.jalvedex.avatar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.widget.EditText;

import backend.AvatarBackend;

import com.jalvedex.AppHost;
import com.jalvedex.Papaya;
import com.jalvedex.avatar.model.Avatar;
import com.jalvedex.avatar.model.AvatarCategory;
import com.jalvedex.avatar.model.AvatarCategoryManager;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.PPYWebView;
import com.jalvedex.web.PageEngine;

import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor's page strip and what it starts: wish list, album, comments, the other gender; saving and the banner. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class AvatarPageTest {
	@After
	public void close() {
		// Runs even after a failed test, so no editor stays open into the next one.
		Editor.close();
	}

	private static String text(String res) {
		// Resolves a string resource by name through RR, so assertions compare against the same
		// text the app shows.
		return RuntimeEnvironment.getApplication().getString(RR.stringID(res));
	}

	private static String dressed() {
		return Avatar.getInstance().getDressedIDList();
	}

	/** The editor's page, once loaded. */
	private static PPYWebView page(AvatarActivity a) {
		// Waits up to 10 s for both the top web view to exist and its page to have run
		// webloaded().
		AppHost.runUntil(() -> a.controller.getTopWebView() != null && PageEngine.of(a.controller.getTopWebView()).ran("webloaded()"), 10000);
		return a.controller.getTopWebView();
	}

	@Test
	public void thePageAndTheEditorReachEachOther() throws Exception {
		EntryActivity e = AppHost.launchLoggedIn();
		// One wish is put on the server before opening, so the page should later receive
		// setWishNum(1).
		AvatarBackend.account(Papaya.getSession().getUserID()).wishes.add(1901);
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		PPYWebView v = page(a);
		// The loaded HTML must define setWishNum, the function the editor calls to report the wish
		// count.
		assertTrue(PageEngine.of(v).getLastLoadDataWithBaseURL().data.contains("function setWishNum("));
		AppHost.runUntil(() -> PageEngine.of(v).ran("setWishNum(1)"), 5000);
		assertEquals(1, v.getPapayaScript().getWishNum_());
		// Gender 0 is reported to the page for the logged-in user in SELF mode.
		assertEquals(0, v.getPapayaScript().getGender_());

		v.getPapayaScript().onWishList_(); // the page's wish list link
		// Three signs the wish list opened: the tab strip selected the wish list category, the
		// page got onWishlist(), and item 1901 sits past position 0, the take-off entry.
		AppHost.runUntil(() -> Editor.tabs(a).getSelectedCategory() instanceof AvatarCategory.WishListCategory
				&& PageEngine.of(v).ran("onWishlist()") && Editor.position(a, 1901) > 0, 5000);
		Editor.selectCategory(a, 19);
		// Leaving the wish list for another category tells the page through leaveWishlist().
		assertTrue(PageEngine.of(v).ran("leaveWishlist()"));
	}

	@Test
	public void theOtherGenderIsTriedAndLeft() throws Exception {
		EntryActivity e = AppHost.launchLoggedIn();
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		PPYWebView v = page(a);
		// The user's server outfit, comma-joined in order, to compare with the dressed list.
		String mine = String.join(",", AvatarBackend.account(Papaya.getSession().getUserID()).outfit.stream().map(String::valueOf).toArray(String[]::new));
		AppHost.runUntil(() -> mine.equals(dressed()), 5000);
		// switchGender_ moves the editor into OPPOSITE_GENDER mode, wearing gender 1's defaults
		// and loading its categories.
		v.getPapayaScript().switchGender_();
		AppHost.runUntil(() -> "1856,1855,1849,1273".equals(dressed()), 5000);
		assertEquals(AvatarActivity.MODE.OPPOSITE_GENDER, a.mode);
		assertEquals(1, AvatarCategoryManager.getInstance().getCategory(39).getGender());
		v.getPapayaScript().switchBackGender_();
		// Switching back restores SELF mode, category 9 and the user's outfit; the outfits are
		// compared as sets because the order may differ from the server's.
		AppHost.runUntil(() -> a.mode == AvatarActivity.MODE.SELF && AvatarCategoryManager.getInstance().getCategory(9) != null
				&& Set.of(mine.split(",")).equals(Set.of(dressed().split(","))), 5000);
	}

	@Test
	public void theAvatarIsSavedToTheAlbumAndCommented() throws Exception {
		EntryActivity e = AppHost.launchLoggedIn();
		int uid = Papaya.getSession().getUserID();
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		PPYWebView v = page(a);
		// Puts the dressed list in bracketed form, e.g. 698,241 becomes [698, 241], which is the
		// form the album is checked for.
		String worn = "[" + dressed().replace(",", ", ") + "]";
		v.getPapayaScript().saveAvatarToAlbum_();
		// Confirms the save prompt.
		Editor.press("base_yes");
		// the server made the picture of the outfit, and the app saved it to the device's pictures
		AppHost.runUntil(() -> text("avatar_save_toast_succeed").equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertTrue(AvatarBackend.album.contains(worn));

		// An empty argument still opens the comment dialog; the test polls until the dialog's
		// EditText exists.
		v.getPapayaScript().commentAvatar_("");
		AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog
				&& Editor.find(((CustomDialog) ShadowDialog.getLatestDialog()).getCustomView(), EditText.class) != null, 5000);
		Editor.find(((CustomDialog) ShadowDialog.getLatestDialog()).getCustomView(), EditText.class).setText("Nice hat");
		// Clears earlier started intents, so the next one read is the photos page opened after
		// commenting.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		Editor.press("base_ok");
		AppHost.runUntil(() -> text("avatar_comment_success").equals(ShadowToast.getTextOfLatestToast()), 5000);
		// The server stores the comment after a prefix; only the ": Nice hat" ending is checked.
		assertTrue(AvatarBackend.account(uid).comments.get(0).endsWith(": Nice hat"));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("init_url").startsWith("static_photos?uid=" + uid));
	}

	@Test
	public void backSavesTheOutfitWhenAllOfItIsBought() throws Exception {
		EntryActivity e = AppHost.launchLoggedIn();
		int uid = Papaya.getSession().getUserID();
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		Editor.selectCategory(a, 16);
		Editor.tapItemId(a, 242); // skins cost nothing
		// Back press while every worn item is free (the new skin 242) finishes the editor at once
		// and saves the outfit on the server.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
		AppHost.runUntil(() -> AvatarBackend.account(uid).outfit.contains(242), 5000);
	}

	@Test
	public void backWithItemsToBuyOffersThemAndItsCloseButtonLeaves() throws Exception {
		EntryActivity e = AppHost.launchLoggedIn();
		int uid = Papaya.getSession().getUserID();
		AvatarActivity a = Editor.open(e, "papaya://avatar", 0);
		java.util.List<Integer> saved = AvatarBackend.account(uid).outfit;
		Editor.selectCategory(a, 19);
		Editor.tapItemId(a, 1901);
		// onKeyDown returns true and the editor stays open, since the worn 1901 is not bought yet
		// and the buy-all dialog is offered.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(a.isFinishing());
		AppHost.runUntil(() -> Editor.dialogShows(text("avatar_purchase_all_detail_back")), 5000);
		CustomDialog buyAll = (CustomDialog) ShadowDialog.getLatestDialog();
		android.view.ViewGroup title = (android.view.ViewGroup) buyAll.findViewById(RR.id("dialog_title_content"));
		// Clicks each title child that has a click listener, which reaches the close button
		// without knowing its id.
		for (int i = 0; i < title.getChildCount(); i++) {
			if (title.getChildAt(i).hasOnClickListeners()) {
				title.getChildAt(i).performClick(); // the close button
			}
		}
		assertTrue(a.isFinishing());
		// The server outfit is unchanged: closing the buy-all dialog leaves without saving.
		assertEquals(saved, AvatarBackend.account(uid).outfit);
	}

	@Test
	public void theBannerShowsTheNewestItem() throws Exception {
		EntryActivity e = AppHost.launchLoggedIn();
		Editor.open(e, "papaya://avatar", 0);
		// With the banner picture served normally, the dialog naming the newest item appears
		// within 5 s.
		AppHost.runUntil(() -> Editor.dialogShows("New: hat 1"), 5000);
	}
}
