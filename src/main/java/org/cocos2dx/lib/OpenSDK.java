/*
 * Holds the static state that the game and its plug-ins share: the activity, the activity
 * listeners that plug-ins register, and the game's single result listener. onStop forwards to
 * every registered listener in the order they were added. Results reach the game through
 * invokeCallback, which goes to whichever listener was set last.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import java.util.ArrayList;

/**
 * Glue between the game, its activity and the plug-ins. The game sets s_activity before it
 * starts any plug-in, calls onStop() from its activity's onStop, and receives the plug-ins'
 * results through its iCallback.
 */
public class OpenSDK {
	
	public static Activity s_activity;
	
	/**
	 * Duplicates are kept, so a listener added twice is stopped twice.
	 */
	private static final ArrayList<iActivityCallback> s_activityCallbacks = new ArrayList<iActivityCallback>();
	/**
	 * There is only one listener: a later setCallback replaces the earlier one, and setting null
	 * silences results.
	 */
	private static iCallback s_callback;
	
	public interface iActivityCallback {
		void onStop();
		void onActivityResult(int requestCode, int resultCode, Intent data);
		void onDestroy();
		boolean onKeyDown(int keyCode, KeyEvent event);
		void onNewIntent(Intent intent);
		void onPause();
		void onRestart();
		void onResume();
	}
	
	/**
	 * The game's listener for what the plug-ins report, such as (3, 1, "coin") for a reward.
	 */
	public interface iCallback {
		void onCallback(int type, int result, String msg);
	}
	
	public static void addActivityCallback(iActivityCallback callback) {
		s_activityCallbacks.add(callback);
	}
	
	public static void setCallback(iCallback callback) {
		s_callback = callback;
	}
	
	/**
	 * Called by the game's activity from its own onStop.
	 */
	public static void onStop() {
		for(iActivityCallback callback : s_activityCallbacks) {
			callback.onStop();
		}
	}
	
	/**
	 * s_activity must be set first. checkSelfPermission is an Activity method from API 23.
	 */
	public static boolean checkPermission(String permission) {
		return s_activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Results that arrive while no listener is set are dropped, not queued.
	 */
	public static void invokeCallback(int type, int result, String msg) {
		if(s_callback != null) {
			s_callback.onCallback(type, result, msg);
		}
	}
}
