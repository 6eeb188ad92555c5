package com.jalvedex.game;

import android.app.Activity;
import android.os.Bundle;

import com.jalvedex.PPYInterfaceBase;

import gameengine.CanvasEngine;

/**
 * Screen that hosts the canvas game engine. The engine itself is not part of this project: while
 * it runs it sets itself as engine, and GameCache tells it through instance when a resource it
 * requested has been answered.
 */
public class CanvasActivity extends Activity {
	/** The running screen, or null when none is shown. */
	public static CanvasActivity instance;

	public Engine engine;

	public interface Engine {
		/**
		 * A request for key has been answered; status 1 means the answer arrived (with or without
		 * new data).
		 */
		void requestResponsed(String key, int status);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		new CanvasEngine(this, getIntent().getIntExtra("game_id", 0)).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PPYInterfaceBase.getInstance().tryShowCheckin(this);
	}

	@Override
	protected void onDestroy() {
		if (instance == this)
			instance = null;
		super.onDestroy();
	}
}
