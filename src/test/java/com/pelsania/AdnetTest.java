/*
 * Each test calls init, which restarts Adnet from the example config with one key changed. It then
 * asserts on what Adnet leaves behind: windows, the latest dialog, log lines tagged Adnet, and the
 * results in AdnetExample.received. Requests answer on posted main-looper tasks, so a check made
 * before idle() sees the state before the answer, and one made after sees the state after. setUp
 * starts a fresh activity and clears received before every test.
 */
package com.pelsania;

import static com.pelsania.AdnetExample.fullscreenShowing;
import static com.pelsania.AdnetExample.idle;
import static com.pelsania.AdnetExample.received;
import static com.pelsania.AdnetExample.windows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * One test a job of the plug-in, each through Adnet's public calls as the game makes them.
 * Adnet and the ad SDK stand-in keep static state, so each test sets up the config it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class AdnetTest {
	
	private ActivityController<AdnetExample.GameActivity> game;
	
	@Before
	public void setUp() {
		game = AdnetExample.startGame();
	}
	
	/**
	 * Starts Adnet with the example's config, one key changed; a null value leaves it out.
	 */
	private static void init(String key, Object value) throws Exception {
		// Parsing CONFIG each time gives a fresh copy, so one test's change never carries into the
		// next call.
		JSONObject config = new JSONObject(AdnetExample.CONFIG);
		// JSONObject.put with a null value removes the key, which is how init(key, null) leaves it
		// out.
		config.getJSONObject("Adnet").put(key, value);
		Adnet.initPlugin(config.toString());
	}
	
	private static boolean logged(String text) {
		// Only entries tagged Adnet count, and the text may appear anywhere in the message.
		for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adnet")) {
			if(item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}
	
	private static int bannerGravity() {
		List<View> windows = windows();
		// Exactly one Adnet window is expected; a second one fails here instead of being ignored.
		assertEquals(1, windows.size());
		return ((WindowManager.LayoutParams) windows.get(0).getLayoutParams()).gravity;
	}
	
	@Test
	public void configureInitialisesTheSdkElseEveryRequestFails() throws Exception {
		// With an empty appId every stub load fails, so the preload only logs its error and the
		// game hears nothing.
		init("appId", "");
		Adnet.preloadAds(4);
		idle();
		assertTrue(logged("Preload reward ad onError"));
		assertTrue(received.isEmpty());
		
		// Removing the key makes initPlugin log an error. The show that follows reaches the game
		// as type 3, result -1, "error".
		init("rewardVideoId", null);
		assertTrue(logged("Adnet initPlugin error"));
		Adnet.showAds(4);
		idle();
		assertEquals(List.of("3,-1,error"), received);
		
		// With a valid config again, the same call pays out, and "3,1,coin" follows the earlier
		// error.
		init("appId", "app-2");
		Adnet.showAds(4);
		idle();
		assertEquals(List.of("3,-1,error", "3,1,coin"), received);
	}
	
	@Test
	public void bannerMovesToItsPositionWhenExposedAndGoesOnHideOrStop() throws Exception {
		init("bannerId", "");
		Adnet.showAds(0);
		idle();
		assertTrue(logged("Banner onNoAD"));
		
		// With bannerPos 3, the window sits at CENTER until the banner is exposed on idle, then
		// moves to END|TOP.
		init("bannerPos", 3);
		Adnet.showAds(0);
		assertEquals(Gravity.CENTER, bannerGravity());
		idle();
		assertEquals(Gravity.END | Gravity.TOP, bannerGravity());
		Adnet.hideAds(0);
		assertTrue(windows().isEmpty());
		
		// game.stop() runs GameActivity.onStop, which removes the window without any hideAds.
		Adnet.showAds(0);
		idle();
		game.stop();
		assertTrue(windows().isEmpty());
	}
	
	@Test
	public void splashNeedsAllPermissionsAndGoesWhenSkipped() throws Exception {
		init("splashId", "splash-2");
		// These are two of the three permissions the example grants. That is not enough for the
		// splash, so no window is added.
		shadowOf(game.get().getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Adnet.showAds(-1);
		assertTrue(logged("permissions are not enough."));
		assertTrue(windows().isEmpty());
		
		AdnetExample.grantPermissions();
		Adnet.showAds(-1);
		idle();
		ViewGroup window = (ViewGroup) windows().get(0);
		// Child 0 is the placeholder and child 1 the skip view. Clicking the skip view dismisses
		// at once instead of after the five-second timer.
		assertEquals(2, window.getChildCount());
		window.getChildAt(1).performClick();
		idle();
		assertTrue(windows().isEmpty());
	}
	
	@Test
	public void fullscreenShowsWhenLoadedOrAtOnceWhenPreloaded() throws Exception {
		init("fullscreenId", "full-2");
		// Without a preload, the dialog opens only after idle, when the load's answer arrives.
		Adnet.showAds(1);
		assertFalse(fullscreenShowing());
		idle();
		assertTrue(fullscreenShowing());
		Adnet.hideAds(1);
		assertFalse(fullscreenShowing());
		
		// A preload loads but does not show, so the later showAds opens it immediately.
		Adnet.preloadAds(1);
		idle();
		assertFalse(fullscreenShowing());
		Adnet.showAds(1);
		assertTrue(fullscreenShowing());
		
		// Once the player closes a shown ad, the next request loads a new one.
		ShadowDialog.getLatestDialog().dismiss();
		Adnet.showAds(1);
		assertFalse(fullscreenShowing());
		idle();
		assertTrue(fullscreenShowing());
		ShadowDialog.getLatestDialog().dismiss();
		Adnet.showAds(1);
		assertFalse(fullscreenShowing());
		
		Adnet.hideAds(1);
		init("fullscreenId", "");
		Adnet.showAds(1);
		// An empty fullscreenId is caught by Adnet and logged with this text.
		assertTrue(logged("fullId is null."));
	}
	
	@Test
	public void rewardVideoPaysTheGameWhetherPreloadedOrNot() throws Exception {
		init("rewardVideoId", "reward-2");
		Adnet.showAds(4);
		idle();
		assertEquals(List.of("3,1,coin"), received);
		
		Adnet.preloadAds(4);
		idle();
		// The preload does not pay; only a video that is shown does.
		assertEquals(1, received.size());
		Adnet.showAds(4);
		// The preloaded video plays at once, without a new load first.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(List.of("3,1,coin", "3,1,coin"), received);
		
		init("rewardVideoId", "");
		Adnet.showAds(4);
		assertTrue(logged("rewardId is null."));
	}
	
	@Test
	public void otherTypeCodesDoNothing() throws Exception {
		// A splash cannot be preloaded, code 2 names no ad, and the reward video cannot be hidden.
		// All three leave no window, no dialog and no result.
		init("appId", "app-2");
		AdnetExample.grantPermissions();
		Adnet.preloadAds(-1);
		Adnet.showAds(2);
		Adnet.hideAds(4);
		idle();
		assertTrue(windows().isEmpty());
		assertFalse(fullscreenShowing());
		assertTrue(received.isEmpty());
	}
}
