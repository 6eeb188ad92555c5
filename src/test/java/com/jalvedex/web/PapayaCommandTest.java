package com.jalvedex.web;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.AppHost;
import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.avatar.AvatarActivity;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.RR;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.chat.UserCard;
import com.jalvedex.chat.UserCardList;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.WebAlertDialog;
import com.jalvedex.view.WebMultipleInputView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageEngine.class)
public class PapayaCommandTest {
	@Test
	public void homePageLinksShowDialogsThatAnswerThePage() throws Exception {
		WebActivity home = Pages.tab(EntryActivity.IDX_HOME);
		PPYWebView v = Pages.shown(home.getWebViewController(), "<h1>Home</h1>");

		// The idle after each tap lets the command run and show its dialog before the latest
		// dialog is taken.
		Pages.tap(v, Pages.link(v, "papaya://showalert"));
		AppHost.idle(100);
		WebAlertDialog alert = (WebAlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		// Clicking the negative button is reported to the page as button 0, together with the
		// alert id hello.
		alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(PageEngine.of(v).ran("alerted('hello', 0)"));

		Pages.tap(v, Pages.link(v, "papaya://createselector"));
		AppHost.idle(100);
		CustomDialog selector = (CustomDialog) ShadowDialog.getLatestDialog();
		// assertNotSame makes sure a new dialog opened and the alert is not still the latest one.
		assertNotSame(alert, selector);
		ListView list = (ListView) selector.getCustomView();
		// Clicking the second row (position 1) must reach the page as picked('2'), and the
		// selector must close itself.
		list.performItemClick(null, 1, 1);
		assertTrue(PageEngine.of(v).ran("picked('2')"));
		assertFalse(selector.isShowing());

		Pages.tap(v, Pages.link(v, "papaya://createdatepicker"));
		AppHost.idle(100);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		assertTrue(PageEngine.of(v).ran("dated('2012-03-04')"));

		// The pictures dialog shows the logo from the web cache, so a 20x10 PNG is saved there
		// first and the shown bitmap's width of 20 proves that this file was used.
		CacheManagerBase.getWebCache().saveCacheWebFile("static_logo.png", Pages.png(20, 10));
		Pages.tap(v, Pages.link(v, "papaya://showpictures"));
		AppHost.idle(100);
		CustomDialog pictures = (CustomDialog) ShadowDialog.getLatestDialog();
		assertEquals(20, ((BitmapDrawable) ((ImageView) pictures.getCustomView()).getDrawable()).getBitmap().getWidth());
		pictures.dismiss();

		Pages.tap(v, Pages.link(v, "papaya://showmultiplelineinput"));
		AppHost.idle(100);
		WebMultipleInputView input = (WebMultipleInputView) ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(RR.id("multitext"))).setText("it's me");
		input.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(PageEngine.of(v).ran("said('say','it\\'s me')"));

		Pages.tap(v, Pages.link(v, "papaya://switchtab"));
		// switchtab starts EntryActivity again and names the target tab in the active_tab extra,
		// which getTabIndex maps back to IDX_CIRCLE.
		Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(EntryActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(EntryActivity.IDX_CIRCLE, EntryActivity.getTabIndex(next.getStringExtra("active_tab")));
	}

	@Test
	public void pageDialogsShowThePagesTitleAndSelection() throws Exception {
		WebActivity home = Pages.tab(EntryActivity.IDX_HOME);
		PPYWebView v = Pages.shown(home.getWebViewController(), "<h1>Home</h1>");

		// The text after '~' is the command's JSON; its title field must end up in the
		// dialog_title view.
		Pages.tap(v, "papaya://showalert~{\"id\":\"hello\",\"title\":\"Home\",\"text\":\"Hello\",\"icon\":1}");
		AppHost.idle(100);
		WebAlertDialog alert = (WebAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Home", ((TextView) alert.findViewById(RR.id("dialog_title"))).getText().toString());
		alert.dismiss();

		// no option is marked selected: none shows a check box
		Pages.tap(v, Pages.link(v, "papaya://createselector"));
		AppHost.idle(100);
		ListView list = (ListView) ((CustomDialog) ShadowDialog.getLatestDialog()).getCustomView();
		// The check box of row 0 is INVISIBLE rather than gone, so the row keeps the space for it.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(RR.id("list_item_3_accessory")).getVisibility());
	}

	@Test
	public void morePageLinksRunTheirCommands() throws Exception {
		WebActivity more = Pages.tab(EntryActivity.IDX_MORE);
		PPYWebView v = Pages.shown(more.getWebViewController(), "<h1>More</h1>");

		Pages.tap(v, Pages.link(v, "papaya://showcountry"));
		// showcountry starts CountryCodeActivity for a result from the More activity itself, so
		// the request is read from that activity's shadow.
		ShadowActivity.IntentForResult asked = Shadows.shadowOf(more).getNextStartedActivityForResult();
		assertEquals(CountryCodeActivity.class.getName(), asked.intent.getComponent().getClassName());
		// the country screen answers with the chosen country and the page's callback
		Shadows.shadowOf(more).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("code", "86").putExtra("country", "CN")
				.putExtra("name", "China").putExtra("action", asked.intent.getStringExtra("action")));
		assertTrue(PageEngine.of(v).ran("countrypicked('86', 'CN', 'China')"));

		WebCache cache = CacheManagerBase.getWebCache();
		// The three bytes are arbitrary content; after clearcache, no descriptor may be left for
		// the file's URL.
		cache.saveCacheWebFile("static_logo.png", new byte[] {1, 2, 3});
		Pages.tap(v, Pages.link(v, "papaya://clearcache"));
		assertNull(cache.cachedFD(WebUtils.createURL("static_logo.png").toString()));

		Pages.tap(v, Pages.link(v, "papaya://avatar"));
		Intent avatar = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AvatarActivity.class.getName(), avatar.getComponent().getClassName());

		// a chat with the admin, whom the session knows without a friendship
		Pages.tap(v, Pages.link(v, "papaya://startchat"));
		Intent chat = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries an index into the session's chattings list, and the card at that
		// index belongs to user 55.
		assertEquals(55, ((UserCard) Papaya.getSession().getChattings().get(chat.getIntExtra(ChatActivity.EXTRAS_INT_ACTIVE, -1))).getUserID());

		Pages.tap(v, Pages.link(v, "papaya://openMarket"));
		Intent market = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.jalvedex.papayaDiamond", market.getDataString());

		Pages.tap(v, Pages.link(v, "papaya://papayalogout"));
		assertFalse(Papaya.getSession().isLoggedIn());
		// After logout, the test waits up to 5 s for Papaya.papaya to become null instead of
		// asserting it at once.
		AppHost.runUntil(() -> Papaya.papaya == null, 5000);
	}

	/** The address book holds one contact per name, each with a mobile number. */
	private static void addressBook(String... names) {
		// Each name gets two rows, a structured-name row and a mobile-phone row, that share the
		// raw contact ID i + 1; addressBook("Ann") gives contact 1 with given name Ann, family
		// name Lee and number 555-0.
		Object[][] rows = new Object[names.length * 2][];
		for (int i = 0; i < names.length; i++) {
			rows[2 * i] = new Object[] {(long) i + 1, StructuredName.CONTENT_ITEM_TYPE, null, names[i], "Lee", null};
			rows[2 * i + 1] = new Object[] {(long) i + 1, Phone.CONTENT_ITEM_TYPE, "555-" + i, Phone.TYPE_MOBILE, null, null};
		}
		RoboCursor c = new RoboCursor();
		c.setColumnNames(Arrays.asList(Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4));
		c.setResults(rows);
		// Queries on Data.CONTENT_URI now get this cursor, so each call replaces the address book
		// the next sync reads.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Data.CONTENT_URI, c);
	}

	/**
	 * Scans every session contact and matches the given name against element 1 of its getUI()
	 * list.
	 */
	private static boolean inSession(String given) {
		UserCardList all = Papaya.getSession().getAllContacts();
		for (int i = 0; i < all.size(); i++) {
			if (given.equals(all.get(i).getUI().get(1))) {
				return true;
			}
		}
		return false;
	}

	/** The last batch of contacts written to the address book. */
	private static List<ContentProviderOperation> written() {
		// Returns the operations the shadow content resolver recorded under the contacts
		// authority.
		return Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
	}

	@Test
	public void morePageSyncsContactsWithTheAddressBook() throws Exception {
		WebActivity more = Pages.tab(EntryActivity.IDX_MORE);
		PPYWebView v = Pages.shown(more.getWebViewController(), "<h1>More</h1>");

		addressBook("Ann");
		Pages.tap(v, Pages.link(v, "papaya://synccontactsimport"));
		// The import brings Ann into the session, and the next check shows that the import wrote
		// nothing back to the address book.
		AppHost.runUntil(() -> inSession("Ann"), 5000);
		assertFalse(String.valueOf(written()).contains("Ann"));

		// The address book now holds only Carl, so the export must write the session's Ann out and
		// bring nothing in.
		addressBook("Carl");
		Pages.tap(v, Pages.link(v, "papaya://synccontactsexport"));
		AppHost.runUntil(() -> String.valueOf(written()).contains("Ann"), 5000);
		List<ContentProviderOperation> exported = written();
		// The idle gives any late import time to appear before the test checks that Carl stayed
		// out.
		AppHost.idle(500);
		assertFalse(inSession("Carl"));
		assertFalse(exported.toString().contains("Carl"));

		addressBook("Carl");
		Pages.tap(v, Pages.link(v, "papaya://synccontactsmerge"));
		// The merge must bring Carl into the session and record a batch that is a different list
		// object from the export's and still contains Ann.
		AppHost.runUntil(() -> inSession("Carl") && written() != exported && written().toString().contains("Ann"), 5000);
	}

	@Test
	public void aPapayaUrlSplitsIntoActionJsonAndRelativeUrl() throws Exception {
		WebActivity home = Pages.tab(EntryActivity.IDX_HOME);
		WebViewController c = home.getWebViewController();
		PPYWebView v = Pages.shown(c, "<h1>Home</h1>");
		// the JSON ends at the first '?'; the rest, query and all, is the page to open
		Pages.tap(v, "papaya://slidetoleft~{\"a\":\"x~y\"}?static_more?tab=2&name=a%20b");
		PPYWebView more = Pages.shown(c, "<h1>More</h1>");
		// The opened page's query is decoded into its request JSON, so tab=2 arrives as "2" and
		// a%20b as "a b".
		JSONObject request = new JSONObject(more.getPapayaScript().getRequestJson_());
		assertEquals("2", request.getString("tab"));
		assertEquals("a b", request.getString("name"));
		assertEquals("/social/static_more", request.getString("__page__"));
		// a link that is no papaya URL opens as a page of its own
		Pages.tap(more, "static_mycircles");
		Pages.shown(c, "<h1>Circles</h1>");
		// Clearing the recorded scripts makes the next ran check see only what the following tap
		// runs.
		PageEngine.of(c.getTopWebView()).js.clear();
		Pages.tap(c.getTopWebView(), "papaya://showalert~\"plain text\"");
		// A payload that is a JSON string rather than an object is passed unchanged to
		// window.Papaya.alertShow_.
		assertTrue(PageEngine.of(c.getTopWebView()).ran("window.Papaya.alertShow_(\"plain text\")"));
	}
}
