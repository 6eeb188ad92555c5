/*
 * Chooses the location-service object at class load: the LBSWrapper subclass, created by name,
 * when it is on the classpath, otherwise this base, whose init only records the maps key and logs
 * when LBS support is on but the key is empty.
 */
package com.jalvedex.location;

import com.jalvedex.social.PPYSocial;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;

public class LBSWrapperBase {
	public static boolean SUPPORT_LBS = false;
	/**
	 * Runs during class initialisation after SUPPORT_LBS is set, so the instance exists before any
	 * caller uses the class.
	 */
	private static LBSWrapperBase instance = getInstance();
	public String androidMapsAPIKey;
	public static LBSWrapperBase getInstance() {
		if (instance == null) {
			boolean ec = LangUtils.existClass("com.jalvedex.location.LBSWrapper");
			if (ec) {
				instance = (LBSWrapperBase) LangUtils
						.newInstance("com.jalvedex.location.LBSWrapper");
			} else {
				instance = new LBSWrapperBase();
			}
		}
		return instance;
	}
	
	public void init(PPYSocial.Config cfg) {
		androidMapsAPIKey = cfg.getAndroidMapsAPIKey();
		if(SUPPORT_LBS && LangUtils.isEmpty(androidMapsAPIKey)) LogUtils.e("Android Map API Key is empty!!!");
	}
}
