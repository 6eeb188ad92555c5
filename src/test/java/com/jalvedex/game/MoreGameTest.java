/*
 * Opens the shake store from the start page and drives it with fake accelerometer events. It
 * records each media player created and each sound source it is given. The first test follows a
 * shake through the loaded featured game, then page loading at the end of the list, then the list
 * kept for the next process. The second checks the shake threshold and the limit of one shake per
 * second.
 */
package com.jalvedex.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import backend.GameBackend;

import com.jalvedex.AppHost;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The shake store, the Games tab's screen when clientType is 0, opened here from the start page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoreGameTest {
	/**
	 * The create listener set in setUp adds each MediaPlayer that Robolectric creates.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	/**
	 * Each data source a player is given is added here, so the list's size counts the sounds set
	 * up.
	 */
	private final List<Object> sounds = new ArrayList<Object>();
	private Sensor accelerometer;

	/** A new process: the manager reads its list from the settings database again. */
	private static void newProcess() {
		ReflectionHelpers.setStaticField(MoreGameManager.class, "instance", null);
	}

	@Before
	public void setUp() {
		newProcess();
		// An accelerometer is added to the sensor manager so the store finds one to listen to.
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors()).addSensor(accelerometer);
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		// Each source gets a 300 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sounds.add(source);
			return new ShadowMediaPlayer.MediaInfo(300, 0);
		});
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * The force goes on y, with gravity on z and 0.5 on x.
	 */
	private void shake(float force) {
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 0.5f, force, 9.8f }).build());
	}

	private static boolean vibrating() {
		Vibrator v = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
		return shadowOf(v).isVibrating();
	}

	/** The list scrolled to its last row and left there, as the ListView reports it. */
	private static void scrollToEnd(MoreGameActivity a, ListView list) {
		// setSelection moves to the last row, and the idle lets layout settle before the idle
		// scroll state is reported, which is the event the activity reacts to.
		list.setSelection(list.getCount() - 1);
		AppHost.idle(100);
		a.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static MoreGameActivity open() throws Exception {
		EntryActivity e = Games.launch();
		ViewUtils.find(Games.tab(e), "img_moregames").performClick();
		return Games.follow(MoreGameActivity.class);
	}

	@Test
	public void shakeLoadsFeaturedGameAndListThenMoreAndKeepsIt() throws Exception {
		MoreGameActivity a = open();
		ListView list = (ListView) ViewUtils.find(a, "gamelist");
		assertEquals(View.GONE, list.getVisibility());

		// 18 is above the threshold of 17 checked in the next test, so this shake vibrates and
		// plays a sound.
		shake(18);
		assertTrue(vibrating());
		assertEquals(MediaPlayer.class, players.get(0).getClass());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		TextView title = (TextView) ViewUtils.find(list, "title");
		AppHost.runUntil(() -> list.getVisibility() == View.VISIBLE && title.getText().length() > 0, 8000);
		// The featured game is the catalogue's second entry.
		GameBackend.Game featured = GameBackend.catalogue.get(1);
		assertEquals(featured.name, title.getText().toString());
		assertEquals(featured.reason, ((TextView) ViewUtils.find(list, "desc")).getText().toString());
		assertEquals("Download(8MB)", ((TextView) ViewUtils.find(list, "download")).getText().toString());
		ImageView shot = (ImageView) ViewUtils.find(list, "top_image");
		AppHost.runUntil(() -> Games.bitmap(shot) != null, 5000);
		// The screenshot shows the game's colour with its RGB bits inverted and full alpha: for
		// example, 0x123456 becomes 0xffedcba9.
		assertEquals(0xff000000 | (featured.color ^ 0xffffff), Games.bitmap(shot).getPixel(1, 1));
		assertEquals(11, a.adapter.getCount());
		// The shake's sound is the first source; a second one is set up after the result has
		// loaded.
		AppHost.runUntil(() -> sounds.size() == 2, 2000);

		// scrolled to the end, the next page is added; at the end of the catalogue nothing is
		scrollToEnd(a, list);
		// Once every game is loaded, the adapter holds one row more than the catalogue has games.
		AppHost.runUntil(() -> a.adapter.getCount() == GameBackend.catalogue.size() + 1, 8000);
		// A second scroll at the end asks again: the footer shows Loading... and then returns to
		// More, and the count doesn't change.
		scrollToEnd(a, list);
		TextView footer = (TextView) ViewUtils.find(list, "text");
		assertEquals("Loading...", footer.getText().toString());
		AppHost.runUntil(() -> "More".equals(footer.getText().toString()), 8000);
		assertEquals(GameBackend.catalogue.size() + 1, a.adapter.getCount());

		// the next start shows the kept first page at once
		newProcess();
		// Built with an empty intent and without any shake, the activity shows the kept list at
		// once.
		MoreGameActivity again = Robolectric.buildActivity(MoreGameActivity.class, new Intent()).setup().get();
		ListView kept = (ListView) ViewUtils.find(again, "gamelist");
		assertEquals(View.VISIBLE, kept.getVisibility());
		assertEquals(11, again.adapter.getCount());

		View row = again.adapter.getView(0, null, kept);
		MoreGameManager.GameItem first = (MoreGameManager.GameItem) again.adapter.getItem(0);
		assertEquals(first.title, ((TextView) ViewUtils.find(row, "title")).getText().toString());
		// The description shows the player count. Up to five avatar views show, one per user, so
		// the number visible is min(5, users).
		assertEquals(first.players + " players", ((TextView) ViewUtils.find(row, "desc")).getText().toString());
		int avatars = 0;
		for (int i = 0; i < 5; i++) {
			avatars += ViewUtils.find(row, "player" + i).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		assertEquals(Math.min(5, first.users.size()), avatars);
		assertTrue(avatars > 0);
		ViewUtils.find(row, "innerlayout").performClick();
		// The market link is started without a component, so it is found by a null class name.
		Intent market = Games.started((String) null);
		assertEquals("market://details?id=" + first.packageName, market.getDataString());
	}

	@Test
	public void shakeNeedsOver17OnAnAxisAndOnePerSecond() throws Exception {
		MoreGameActivity a = open();
		// 16 stays below the threshold; -17.5 on x counts, since any axis whose size is over 17
		// triggers a shake.
		shake(16);
		assertFalse(vibrating());
		shadowOf(sensors()).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { -17.5f, 0, 0 }).build());
		// Time of the accepted shake, from which the one-second wait below is measured.
		long first = System.currentTimeMillis();
		assertTrue(vibrating());
		assertEquals(1, sounds.size());
		// A second shake within the same second sets up no new sound.
		shake(18);
		assertEquals(1, sounds.size());

		TextView title = (TextView) ViewUtils.find(ViewUtils.find(a, "gamelist"), "title");
		AppHost.runUntil(() -> title.getText().length() > 0 && sounds.size() == 2, 8000);
		// the slide-in of the featured game, drawn to its end, ends the shake
		View screen = a.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(frame));
		AppHost.idle(700);
		screen.draw(new Canvas(frame));
		// Sleeps for whatever remains of 1100 ms after the first shake, or not at all if that time
		// has passed, so the next shake falls outside the one-per-second limit.
		Thread.sleep(Math.max(0, 1100 - (System.currentTimeMillis() - first)));
		shake(18);
		// The third source is this new shake's sound.
		assertEquals(3, sounds.size());
	}
}
