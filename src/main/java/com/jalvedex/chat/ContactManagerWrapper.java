package com.jalvedex.chat;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.jalvedex.Papaya;
import com.jalvedex.base.Session;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Syncs the device address book with the session's contacts, whose fields are the UserCard map
 * (keys 0 to 20, labelled in UserCard.si). Import adds the device contacts the session lacks,
 * export adds the session contacts the device lacks, merge does both. Two contacts are the same
 * when name, first phone number and email agree. The work runs on its own thread.
 */
public class ContactManagerWrapper {
	private static ContactManagerWrapper instance;

	/**
	 * Field key, MIME type, value column and type (-1 for none) of each contact field.
	 */
	private static final Object[][] FIELDS = {
			{0, StructuredName.CONTENT_ITEM_TYPE, StructuredName.FAMILY_NAME, -1},
			{1, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, -1},
			{2, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, -1},
			{3, Organization.CONTENT_ITEM_TYPE, Organization.TITLE, -1},
			{4, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE_MAIN},
			{5, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE_HOME},
			{6, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE_WORK},
			{7, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE_MOBILE},
			{8, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE_OTHER},
			{9, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE_WORK_MOBILE},
			{10, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE_OTHER_FAX},
			{11, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE_FAX_HOME},
			{12, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, Phone.TYPE_FAX_WORK},
			{13, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, Email.TYPE_OTHER},
			{14, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, Email.TYPE_HOME},
			{15, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, Email.TYPE_WORK},
			{16, Website.CONTENT_ITEM_TYPE, Website.URL, Website.TYPE_OTHER},
			{17, Website.CONTENT_ITEM_TYPE, Website.URL, Website.TYPE_HOME},
			{18, Website.CONTENT_ITEM_TYPE, Website.URL, Website.TYPE_WORK},
			{19, Event.CONTENT_ITEM_TYPE, Event.START_DATE, Event.TYPE_BIRTHDAY},
			{20, Note.CONTENT_ITEM_TYPE, Note.NOTE, -1}};

	public static synchronized ContactManagerWrapper getContactManager() {
		if (instance == null)
			instance = new ContactManagerWrapper();
		return instance;
	}

	public void importContacts() {
		sync(true, false);
	}

	public void exportContacts() {
		sync(false, true);
	}

	public void mergeContacts() {
		sync(true, true);
	}

	/**
	 * The address book is read and written on a worker thread; the session lists change on the
	 * main thread, where the server commands change them too.
	 */
	private void sync(final boolean in, final boolean out) {
		new Thread(new Runnable() {
			public void run() {
				try {
					ContentResolver cr = Papaya.getApplicationContext().getContentResolver();
					UserCardList contacts = Papaya.getSession().getAllContacts();
					final ArrayList<HashMap<Integer, Object>> device = readDevice(cr);
					if (out) {
						HashSet<String> deviceKeys = new HashSet<String>();
						for (HashMap<Integer, Object> ui : device)
							deviceKeys.add(key(new UserCard(ui)));
						int exported = 0;
						for (int i = 0; i < contacts.size(); i++) {
							UserCard c = contacts.get(i);
							if (c != null && deviceKeys.add(key(c))) {
								writeDevice(cr, c.getUI());
								exported++;
							}
						}
						LogUtils.i("contacts exported: %d", exported);
					}
					if (in) {
						ViewUtils.runInHandlerThread(new Runnable() {
							public void run() {
								importCards(device);
							}
						});
					}
				} catch (Exception e) {
					LogUtils.e(e, "Failed to sync contacts");
				}
			}
		}).start();
	}

	private static void importCards(ArrayList<HashMap<Integer, Object>> device) {
		Session session = Papaya.getSession();
		UserCardList contacts = session.getAllContacts();
		HashSet<String> keys = new HashSet<String>();
		for (int i = 0; i < contacts.size(); i++)
			keys.add(key(contacts.get(i)));
		int imported = 0;
		for (HashMap<Integer, Object> ui : device) {
			UserCard c = new UserCard(ui);
			if (keys.add(key(c))) {
				session.insertUserCard(c);
				imported++;
			}
		}
		if (imported > 0) {
			session.increaseRevision();
			session.saveData();
			session.getContacts().fireDataStateChanged();
			session.fireDataStateChanged();
		}
		LogUtils.i("contacts imported: %d", imported);
	}

	private static String key(UserCard c) {
		return c.getName() + "\n" + c.gettel1() + "\n" + c.getemail();
	}

	/**
	 * One field map per raw contact; a field already filled keeps its first value.
	 */
	private static ArrayList<HashMap<Integer, Object>> readDevice(ContentResolver cr) {
		LinkedHashMap<Long, HashMap<Integer, Object>> contacts = new LinkedHashMap<Long, HashMap<Integer, Object>>();
		Cursor cursor = cr.query(Data.CONTENT_URI, new String[] {Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.DATA1,
				Data.DATA2, Data.DATA3, Data.DATA4}, null, null, Data.RAW_CONTACT_ID);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String mime = cursor.getString(1);
					HashMap<Integer, Object> ui = null;
					for (Object[] f : FIELDS) {
						int type = (Integer) f[3];
						// For typed kinds DATA2 holds the type.
						if (!f[1].equals(mime) || (type != -1 && cursor.getInt(3) != type))
							continue;
						String value = cursor.getString(cursor.getColumnIndex((String) f[2]));
						if (LangUtils.isEmpty(value))
							continue;
						if (ui == null) {
							long id = cursor.getLong(0);
							ui = contacts.get(id);
							if (ui == null) {
								ui = new HashMap<Integer, Object>();
								contacts.put(id, ui);
							}
						}
						if (!ui.containsKey(f[0]))
							ui.put((Integer) f[0], value);
					}
				}
			} finally {
				cursor.close();
			}
		}
		return new ArrayList<HashMap<Integer, Object>>(contacts.values());
	}

	private static void writeDevice(ContentResolver cr, HashMap<Integer, Object> ui) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());
		// Fields of the same kind and type share one data row, e.g. family and given name.
		LinkedHashMap<String, ContentValues> rows = new LinkedHashMap<String, ContentValues>();
		for (Object[] f : FIELDS) {
			Object value = ui.get(f[0]);
			if (!(value instanceof String) || ((String) value).length() == 0)
				continue;
			int type = (Integer) f[3];
			String rowKey = f[1] + "/" + type;
			ContentValues cv = rows.get(rowKey);
			if (cv == null) {
				cv = new ContentValues();
				cv.put(Data.MIMETYPE, (String) f[1]);
				if (type != -1)
					cv.put(Data.DATA2, type);
				rows.put(rowKey, cv);
			}
			cv.put((String) f[2], (String) value);
		}
		for (ContentValues cv : rows.values()) {
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0).withValues(cv).build());
		}
		cr.applyBatch(ContactsContract.AUTHORITY, ops);
	}
}
