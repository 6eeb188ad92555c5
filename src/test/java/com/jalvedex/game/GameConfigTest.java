/*
 * Gives GameConfig.initialize a game.config written into a temporary APK, so each case reads
 * exactly the given text. It checks which texts are refused with IllegalArgumentException and what
 * an accepted text sets. The teardown initializes again from the real application, so later tests
 * get the normal configuration back.
 */
package com.jalvedex.game;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.social.PPYSNSRegion;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GameConfig.initialize on the game.config of other builds of the app. */
@RunWith(RobolectricTestRunner.class)
public class GameConfigTest {
	/** A context whose assets hold only game.config with that text. */
	private static Context build(String config) throws Exception {
		File apk = File.createTempFile("build", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
			z.putNextEntry(new ZipEntry("assets/game.config"));
			z.write(config.getBytes(StandardCharsets.UTF_8));
		}
		// AssetManager's constructor and addAssetPath are hidden from apps, so reflection builds
		// an asset manager that reads only this zip.
		AssetManager assets = AssetManager.class.getConstructor().newInstance();
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getAbsolutePath());
		// Only getAssets is overridden; every other call goes to the application.
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public AssetManager getAssets() {
				return assets;
			}
		};
	}

	/**
	 * Returns the refusal message, or null when the text is accepted.
	 */
	private static String refused(String config) throws Exception {
		try {
			GameConfig.initialize(build(config));
			return null;
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	@After
	public void tearDown() throws Exception {
		GameConfig.initialize(RuntimeEnvironment.getApplication());
	}

	@Test
	public void baseUrlAndSocialKeyAreRequired() throws Exception {
		// The message names the missing key: either base_url is absent, or social_key is present
		// but empty.
		assertEquals("invalid game.config, base_url is empty", refused("social_key=k\nclientType=1\n"));
		assertEquals("invalid game.config, social_key is empty", refused("base_url=http://h.example/\nsocial_key=\n"));
		assertNull(refused("base_url=http://h.example/\nsocial_key=k\nregion=China\n"));
		assertEquals(PPYSNSRegion.CHINA, GameConfig.REGION);
		// without clientType the Games tab is the shake store
		assertEquals(0, PapayaConfigBase.CLIENTTYPE);
	}
}
