/*
 * Loads game.config from the app assets into the static fields here and into shared PapayaConfig
 * and PapayaConfigBase settings, so initialize must run before any of them or url() are read. Only
 * base_url, which must parse as a URL, and a non-empty social_key are required; without them
 * initialize throws IllegalArgumentException. Other keys are optional and usually leave their
 * field null when absent.
 */
package com.jalvedex.game;

import android.content.Context;
import android.content.res.AssetManager;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.utils.IOUtils;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.WebUtils;

import java.net.URL;
import java.util.Map;

public class GameConfig {
	
	public static String SOCIAL_KEY;
	
	public static URL BASE_URL;
	public static String BASE_URL_STRING;
	
	public static String SOURCE_NAME;
	/**
	 * True only until initialize runs; after that only an exact "1" for skip_reg keeps it true.
	 */
	public static boolean SKIP_REGISTER = true;
	public static String SETTINGS_URL;
	public static String VERSION_CODE;
	
	public static String TAPJOY_KEY;
	public static String TAPJOY_SECRET;
	public static String TAPJOY_REGISTER;
	
	public static boolean IN_APP_BILLING;
						
	public static PPYSNSRegion REGION;
	public static String game_id;
	
	public static String CHARTBOOST_APP_ID;
	public static String CHARTBOOST_APP_SIGNATURE;
	
	public static String FLURRY_KEY;
	public static String GA_KEY;
	public static String GA_GAME_KEY;
	
	public static String APPFLOOD_ID;
	public static String APPFLOOD_SECRET;
	
	public static String SPONSORPAY_APP_ID;
	public static String SPONSORPAY_APP_ID_FOR_DOWNLOAD;
	
	public static String SR_KEY;
	 
	public static String G6PAY_APPID;
	public static String G6PAY_SECRET;
	
	private GameConfig(){
		
	}
	
	public static void initialize(Context context) throws Exception {
		AssetManager am = context.getAssets();
		Map<String, String> vars = IOUtils.mapFromStream(am.open("game.config"), null);
		
		//set base url
		BASE_URL_STRING = vars.get("base_url");
		if (BASE_URL_STRING == null) {
			throw new IllegalArgumentException("invalid game.config, base_url is empty");
		}
		BASE_URL = WebUtils.createURL(BASE_URL_STRING);
		if (BASE_URL == null) {
			throw new IllegalArgumentException("invalid game.config, invalid base_url value: " + BASE_URL_STRING);
		}
		String value = vars.get("region");
		// Compared without regard to case against the CHINA region string; a missing value or any
		// other value selects GLOBAL.
		if (!LangUtils.isEmpty(value) && value.toLowerCase().equals(PPYSNSRegion.CHINA.region.toLowerCase())) {
			REGION = PPYSNSRegion.CHINA;
		}
		else {
			REGION = PPYSNSRegion.GLOBAL;
		}
		
		// set social key
		SOCIAL_KEY = vars.get("social_key");
		if (LangUtils.isEmpty(SOCIAL_KEY)) {
			throw new IllegalArgumentException("invalid game.config, social_key is empty");
		}
		
		//set skip register
		SKIP_REGISTER = "1".equals(vars.get("skip_reg"));		
		
		SETTINGS_URL = vars.get("wallpaper_settings_url");
		
		VERSION_CODE = vars.get("version_code");
		
		// A missing value or 0 leaves PapayaConfig.VERSION as it was; a non-numeric value makes
		// initialize throw NumberFormatException.
		int versionTemp = getInt(vars, "version");
		if(versionTemp != 0)
			PapayaConfig.VERSION = versionTemp;
		
		SOURCE_NAME = vars.get("source");
		if(LangUtils.isEmpty(SOURCE_NAME)){
			SOURCE_NAME = "market";
		}
		
		//get tab name of game
		String tabLabel = vars.get("tab_name");
		PapayaConfig.TAB_GAME_LABEL = tabLabel;
		
		//get tap joy key
		TAPJOY_KEY = vars.get("tapjoy_key");
		TAPJOY_SECRET = vars.get("tapjoy_secret");
		
		TAPJOY_REGISTER = vars.get("tapjoy_register");
		
		CHARTBOOST_APP_ID = vars.get("chartboost_app_id");
		CHARTBOOST_APP_SIGNATURE = vars.get("chartboost_app_signature");
		
		
		// Defaults to 0 when clientType is absent.
		PapayaConfigBase.CLIENTTYPE = getInt(vars, "clientType");
		
		PapayaConfigBase.MARKET_LINK_FORMAT = vars.get("market_link_format");
		
		// Any positive number turns billing on; a missing value or 0 turns it off.
		IN_APP_BILLING = getInt(vars, "enable_in_app_billing",0) > 0;
		
		FLURRY_KEY = vars.get("flurry_key");
		GA_KEY = vars.get("ga_key");
		GA_GAME_KEY = vars.get("ga_game_key");
		
		APPFLOOD_ID = vars.get("appflood_id");
		APPFLOOD_SECRET = vars.get("appflood_secret");

		SPONSORPAY_APP_ID = vars.get("SPONSORPAY_APP_ID");
		SPONSORPAY_APP_ID_FOR_DOWNLOAD=vars.get("SPONSORPAY_APP_ID_FOR_DOWNLOAD");
		
		SR_KEY = vars.get("sr_key");
		 
		G6PAY_APPID = vars.get("g6pay_appid");
		G6PAY_SECRET = vars.get("g6pay_secret");
		
		String gameurl = vars.get("initurl");
		// Unlike the other keys, initurl and facebook_appid only override the existing values when
		// present.
		if(gameurl!=null)PapayaConfigBase.INIT_GAME_URL=gameurl;
		String fbid = vars.get("facebook_appid");
		if(fbid!=null)PapayaConfigBase.FACEBOOK_APPID=fbid; 
		game_id = vars.get("gameid");

	}

	public static int getInt(Map map, String key) {
		return getInt(map, key, 0);
	}
	
	public static int getInt(Map map, String key, int defValue) {
		String value = (String) map.get(key);
		// A null value gives defValue, but an empty or non-numeric string throws
		// NumberFormatException.
		return (value != null ? Integer.parseInt(value) : defValue);
	}
	
	public static URL url(String spec) {
		// Resolves spec against BASE_URL, which stays null until initialize has succeeded.
		return WebUtils.createURL(spec, BASE_URL);
	}
}
