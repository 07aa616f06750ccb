/*
 * Drives Adnet through a whole session under Robolectric, printing what it leaves on screen, and
 * lends its helpers to AdnetTest. startGame must run first: it builds a GameActivity, puts it in
 * OpenSDK.s_activity and records every result the game hears in received, which the tests read. Ad
 * answers arrive as posted main-looper tasks, so idle() is what lets a request finish. Printing
 * before and after idle shows the state between a request and its answer.
 */
package com.pelsania;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.OpenSDK;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

/**
 * Does the game's part: sets up its activity, hands it to OpenSDK, starts Adnet and plays each
 * ad the way the game would, printing what is on screen after every step.
 * Run with: mvn -q test -Dtest=AdnetExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdnetExample {
	
	/**
	 * Every id is non-empty, so each load in the stub SDK succeeds. The steps below use type codes
	 * -1 splash, 0 banner, 1 fullscreen and 4 reward video, as their printed names show.
	 */
	static final String CONFIG = "{\"Adnet\": {\"appId\": \"app-1\", \"bannerPos\": 4, \"bannerId\": \"banner-1\","
			+ " \"fullscreenId\": \"full-1\", \"splashId\": \"splash-1\", \"rewardVideoId\": \"reward-1\"}}";
	
	/**
	 * The game's activity: it hands its stop on to the plug-ins.
	 */
	public static class GameActivity extends Activity {
		@Override
		protected void onStop() {
			super.onStop();
			// This runs after super.onStop, and it is the path by which game.stop() in the last
			// step clears Adnet's banner window.
			OpenSDK.onStop();
		}
	}
	
	/**
	 * Static so that AdnetTest can read it. Each entry is "type,result,msg", such as "3,1,coin"
	 * for a reward, and startGame clears it.
	 */
	static final List<String> received = new ArrayList<String>();
	
	/**
	 * Starts the game's activity and gives it to OpenSDK, with the game's listener.
	 */
	static ActivityController<GameActivity> startGame() {
		// setup() takes the activity through create, start and resume and makes it visible, so
		// Adnet has a live window to add to.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		// Set before any plug-in starts, as OpenSDK requires.
		OpenSDK.s_activity = game.get();
		received.clear();
		OpenSDK.setCallback((type, result, msg) -> {
			System.out.println("game received: " + type + ", " + result + ", " + msg);
			received.add(type + "," + result + "," + msg);
		});
		return game;
	}
	
	static void grantPermissions() {
		// These three together are what the splash needs; AdnetTest grants only the first two to
		// see it refused.
		shadowOf(OpenSDK.s_activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
	}
	
	/**
	 * The windows that Adnet added: its plain FrameLayout containers.
	 */
	static List<View> windows() {
		List<View> windows = new ArrayList<View>();
		WindowManager wm = (WindowManager) OpenSDK.s_activity.getSystemService(Activity.WINDOW_SERVICE);
		// getViews lists every view added through this window manager. Matching the exact class
		// keeps only plain FrameLayouts, so subclasses of it don't count.
		for(View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if(view.getClass() == FrameLayout.class) {
				windows.add(view);
			}
		}
		return windows;
	}
	
	static boolean fullscreenShowing() {
		// This is the last dialog created, so after a dismiss or hide it reads false until a new
		// one opens.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}
	
	static void idle() {
		// Runs every task due now on the main looper, where the stub SDK posts its answers.
		// Delayed tasks, such as the splash's timed dismissal, wait for idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private static void print(String step) {
		System.out.println("== " + step);
		for(View window : windows()) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
			// Any width other than MATCH_PARENT prints as wrap.
			System.out.println("   window " + (lp.width == ViewGroup.LayoutParams.MATCH_PARENT ? "full-screen" : "wrap")
					+ ", gravity 0x" + Integer.toHexString(lp.gravity) + ", " + ((ViewGroup) window).getChildCount() + " view(s)");
		}
		System.out.println("   fullscreen dialog showing: " + fullscreenShowing());
	}
	
	@Test
	public void play() {
		// Sends log lines to stdout, interleaved with the printed steps.
		ShadowLog.stream = System.out;
		ActivityController<GameActivity> game = startGame();
		grantPermissions();
		Adnet.initPlugin(CONFIG);
		
		Adnet.showAds(-1);
		idle();
		print("showAds(-1): splash shown with its Skip button");
		// Five seconds equals the stub splash's SHOW_MILLIS, so this runs its timed dismissal.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		print("splash countdown over");
		
		Adnet.showAds(0);
		print("showAds(0): banner window added");
		idle();
		print("banner exposed");
		
		Adnet.preloadAds(1);
		idle();
		print("preloadAds(1): fullscreen loaded");
		// No idle before this print: a preloaded fullscreen opens inside showAds itself.
		Adnet.showAds(1);
		print("showAds(1): preloaded fullscreen shown at once");
		Adnet.hideAds(1);
		// After hideAds this show has to load again, so the dialog appears only after the idle
		// that follows.
		Adnet.showAds(1);
		idle();
		print("hideAds(1), showAds(1): fullscreen loaded and shown");
		
		Adnet.preloadAds(4);
		idle();
		// There is no window print here, because the reward stub puts nothing on screen. The "game
		// received" lines are what tell the outcome.
		System.out.println("== preloadAds(4): reward video loaded");
		Adnet.showAds(4);
		idle();
		System.out.println("== showAds(4): preloaded reward video played");
		Adnet.showAds(4);
		idle();
		System.out.println("== showAds(4): reward video loaded and played");
		
		Adnet.hideAds(0);
		print("hideAds(0)");
		Adnet.hideAds(1);
		print("hideAds(1)");
		
		Adnet.showAds(0);
		idle();
		// Stopping goes through GameActivity.onStop into OpenSDK, so the print after it shows the
		// banner window gone.
		game.stop();
		print("showAds(0), then the game's activity stops");
	}
}
