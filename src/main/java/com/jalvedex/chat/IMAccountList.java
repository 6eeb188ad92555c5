package com.jalvedex.chat;

import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The IM accounts. Storage keeps each account as protocol, username and password, three slots
 * each; imID and contacts come from the server after the next IM login.
 */
public class IMAccountList extends ArrayList<IMCardList> {
	public void saveToFile(String name) {
		try {
			Vector<Object> v = new Vector<Object>();
			for (IMCardList im : this) {
				v.add(im.protocal);
				v.add(im.username);
				v.add(im.password);
			}
			util.write(name, util.dumps(v));
		} catch (Exception e) {
			LogUtils.e(e, "Failed to save IM accounts");
		}
	}

	/**
	 * Replaces the accounts with the stored ones; nothing stored leaves the list as it is.
	 */
	public void loadFromFile(String name) {
		List data = (List) IOUtils.loadPotpStorage(name);
		if (data == null)
			return;
		clear();
		for (int i = 0; i + 2 < data.size(); i += 3) {
			IMCardList im = new IMCardList();
			im.protocal = LangUtils.sgetInt(data, i);
			im.username = (String) data.get(i + 1);
			im.password = (String) data.get(i + 2);
			add(im);
		}
	}
}
