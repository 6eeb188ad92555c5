/*
 * Builds a country list from the embedded ISO-to-calling-code pairs, names each country in the
 * device's current locale, sorts the list by that name, and shows it with a search box. Typing,
 * the search button and the cancel button all end in filter, which rebuilds the adapter's rows
 * from the full list. Tapping a row returns that country's details to the caller and finishes the
 * activity.
 */
package com.jalvedex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Lets the user pick a country and its telephone calling code, with a search by name or code.
 * The result (RESULT_OK) carries the extras "code" (digits, e.g. "86"), "country" (ISO 3166
 * code, e.g. "CN"), "name" (the country's name in the current language) and "action", the
 * caller's own "action" extra handed back unchanged.
 */
public class CountryCodeActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * ISO country code and calling code pairs.
	 */
	private static final String CODES = "AD:376 AE:971 AF:93 AG:1268 AI:1264 AL:355 AM:374 AO:244 AR:54 AS:1684 AT:43 AU:61 "
			+ "AW:297 AZ:994 BA:387 BB:1246 BD:880 BE:32 BF:226 BG:359 BH:973 BI:257 BJ:229 BM:1441 BN:673 BO:591 "
			+ "BR:55 BS:1242 BT:975 BW:267 BY:375 BZ:501 CA:1 CD:243 CF:236 CG:242 CH:41 CI:225 CK:682 CL:56 CM:237 "
			+ "CN:86 CO:57 CR:506 CU:53 CV:238 CY:357 CZ:420 DE:49 DJ:253 DK:45 DM:1767 DO:1809 DZ:213 EC:593 EE:372 "
			+ "EG:20 ER:291 ES:34 ET:251 FI:358 FJ:679 FM:691 FO:298 FR:33 GA:241 GB:44 GD:1473 GE:995 GF:594 GH:233 "
			+ "GI:350 GL:299 GM:220 GN:224 GP:590 GQ:240 GR:30 GT:502 GU:1671 GW:245 GY:592 HK:852 HN:504 HR:385 "
			+ "HT:509 HU:36 ID:62 IE:353 IL:972 IN:91 IQ:964 IR:98 IS:354 IT:39 JM:1876 JO:962 JP:81 KE:254 KG:996 "
			+ "KH:855 KI:686 KM:269 KN:1869 KP:850 KR:82 KW:965 KY:1345 KZ:7 LA:856 LB:961 LC:1758 LI:423 LK:94 "
			+ "LR:231 LS:266 LT:370 LU:352 LV:371 LY:218 MA:212 MC:377 MD:373 ME:382 MG:261 MH:692 MK:389 ML:223 "
			+ "MM:95 MN:976 MO:853 MQ:596 MR:222 MS:1664 MT:356 MU:230 MV:960 MW:265 MX:52 MY:60 MZ:258 NA:264 "
			+ "NC:687 NE:227 NG:234 NI:505 NL:31 NO:47 NP:977 NR:674 NZ:64 OM:968 PA:507 PE:51 PF:689 PG:675 PH:63 "
			+ "PK:92 PL:48 PR:1787 PS:970 PT:351 PW:680 PY:595 QA:974 RE:262 RO:40 RS:381 RU:7 RW:250 SA:966 SB:677 "
			+ "SC:248 SD:249 SE:46 SG:65 SI:386 SK:421 SL:232 SM:378 SN:221 SO:252 SR:597 SS:211 ST:239 SV:503 "
			+ "SY:963 SZ:268 TC:1649 TD:235 TG:228 TH:66 TJ:992 TL:670 TM:993 TN:216 TO:676 TR:90 TT:1868 TV:688 "
			+ "TW:886 TZ:255 UA:380 UG:256 US:1 UY:598 UZ:998 VA:379 VC:1784 VE:58 VG:1284 VI:1340 VN:84 VU:678 "
			+ "WS:685 YE:967 YT:262 ZA:27 ZM:260 ZW:263";

	/**
	 * One list row: the ISO code, calling code and display name, all fixed at construction.
	 */
	private static class Country {
		final String iso, code, name;

		Country(String iso, String code) {
			this.iso = iso;
			this.code = code;
			// An empty language with the ISO region gives the country's name in the default
			// locale, so "CN" shows as China in English.
			this.name = new Locale("", iso).getDisplayCountry();
		}

		@Override
		public String toString() {
			// ArrayAdapter shows this text, for example "China (+86)".
			return name + " (+" + code + ")";
		}
	}

	/**
	 * The full sorted list; the adapter holds a separate copy that filter clears and refills from
	 * this one.
	 */
	private ArrayList<Country> all = new ArrayList<Country>();
	private ArrayAdapter<Country> adapter;
	private EditText searchText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RR.layoutID("countrycode"));
		// Each space-separated entry is ISO:code, and splitting at the first colon turns "CN:86"
		// into "CN" and "86".
		for (String pair : CODES.split(" ")) {
			int i = pair.indexOf(':');
			all.add(new Country(pair.substring(0, i), pair.substring(i + 1)));
		}
		// Sorting with a Collator follows the current locale's alphabetical rules rather than raw
		// character codes.
		final Collator collator = Collator.getInstance();
		Collections.sort(all, new Comparator<Country>() {
			public int compare(Country a, Country b) {
				return collator.compare(a.name, b.name);
			}
		});

		((TextView) ViewUtils.find(this, "custom_title")).setText(Papaya.getString("selectcountry"));
		// Passing a copy matters: adapter.clear would otherwise empty all, and later searches
		// would have nothing left to match.
		adapter = new ArrayAdapter<Country>(this, android.R.layout.simple_list_item_1, new ArrayList<Country>(all));
		ListView list = (ListView) ViewUtils.find(this, "countries");
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		searchText = (EditText) ViewUtils.find(this, "searchname");
		searchText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				filter(s.toString());
			}
		});
		ViewUtils.find(this, "searchbtn").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				filter(searchText.getText().toString());
			}
		});
		ViewUtils.find(this, "cancelbtn").setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, so the full list comes back through
				// filter.
				searchText.setText("");
			}
		});
	}

	/**
	 * Keeps the countries whose name contains the text, or whose code starts with it (a leading
	 * '+' is ignored).
	 */
	private void filter(String text) {
		// For example, " +7" trims to "+7" and then becomes "7", which matches Kazakhstan and
		// Russia by code; matching is case-insensitive, so "JA" finds Japan.
		String q = text.trim().toLowerCase();
		if (q.startsWith("+")) {
			q = q.substring(1);
		}
		// Notification is turned off while rows are removed and added, so the single call at the
		// end refreshes the list once.
		adapter.setNotifyOnChange(false);
		adapter.clear();
		for (Country c : all) {
			// An empty query keeps every country. Names match anywhere, but codes only from the
			// start, so "8" matches +86 but not +380.
			if (q.length() == 0 || c.name.toLowerCase().contains(q) || c.code.startsWith(q)) {
				adapter.add(c);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position refers to the filtered adapter, so the tapped row is read from it, not from
		// all.
		Country c = adapter.getItem(position);
		Intent data = new Intent();
		data.putExtra("code", c.code);
		data.putExtra("country", c.iso);
		data.putExtra("name", c.name);
		// Null when the caller gave no action extra.
		data.putExtra("action", getIntent().getStringExtra("action"));
		setResult(RESULT_OK, data);
		finish();
	}
}
