/*
 * Bridges a native game layer to an ad SDK by reading ad ids from a JSON config and showing
 * splash, interstitial, banner and rewarded ads. Each public entry point posts its work to the
 * activity's UI thread and dispatches on an integer type code. The ad instances, their readiness
 * flags, the window manager and the banner panel are shared static state that listener callbacks
 * and later calls both read and change. initPlugin has to run first, because it sets the ids and
 * initialises the SDK. Until then the splash, interstitial and reward paths just log and return. A
 * rewarded-ad outcome is sent back through OpenSDK.invokeCallback.
 */
package com.pelsania;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

import java.util.Locale;

import org.cocos2dx.lib.OpenSDK;
import org.json.JSONObject;

public class Adnet {
	
	private static final String TAG = "Adnet";
	
	/**
	 * Fetched lazily on the first splash or banner show and then reused. hideBannerAd and
	 * removeContainer need it to detach the views those shows added.
	 */
	private static WindowManager s_wm;
	private static SplashAD s_splashAd;
	private static UnifiedInterstitialAD s_interstitialAd;
	/**
	 * True only after a preloaded interstitial has arrived and before it is shown or hidden. The
	 * show path checks it to decide whether to reuse the instance.
	 */
	private static boolean s_interstitial_ok;
	private static RewardVideoAD s_rewardVideoAD;
	/**
	 * Written from reward listener callbacks and read by do_showRewardAd and onADClose. Its values
	 * are listed in do_preloadRewardAd.
	 */
	private static int s_rewardVideo_state;
	private static UnifiedBannerView s_bannerAd;
	/**
	 * Set when the banner panel is added to s_wm and cleared in hideBannerAd, so null means no
	 * banner panel is attached.
	 */
	private static FrameLayout s_container;
	
	private static String appId;
	private static String bannerId;
	/**
	 * Defaults to 4, which updateAdView maps to bottom gravity. parseConfig replaces it with the
	 * configured value.
	 */
	private static int    bannerPos = 4;
	private static String fullId;
	private static String rewardId;
	private static String splashId;
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public static void initPlugin(final String jsonStr) {
		// Parsing and SDK initialisation are posted to the UI thread, so they run after initPlugin
		// returns, not during the call.
		OpenSDK.s_activity.runOnUiThread( new Runnable() {
			 public void run() {
				 parseConfig(jsonStr);
			}
		} );
	}
	
	private static void parseConfig(String config) {
		
		// Every key is required, because getString and getInt throw when a key is missing. Fields
		// read before the failure keep their new values and the rest are skipped. For example,
		// without "splashId" the fields appId, bannerPos, bannerId and fullId are set, but
		// rewardId is not and setActivityCallback never runs.
		try {
    		JSONObject configObj = new JSONObject(config);
    		JSONObject node = configObj.getJSONObject("Adnet");
    		appId = node.getString("appId");
    		bannerPos = node.getInt("bannerPos");
    		bannerId = node.getString("bannerId");
    		fullId = node.getString("fullscreenId");
    		splashId = node.getString("splashId");
    		rewardId = node.getString("rewardVideoId");
    		setActivityCallback();
    		checkPermissions();
        } catch (Exception e) {
        	Log.e(TAG,"Adnet initPlugin error: " + e.getLocalizedMessage());
        	e.printStackTrace();
        }
	}
	
	private static void setActivityCallback() {
		 
		// Needs appId, so it can only run after parseConfig has read it.
		GDTADManager.getInstance().initWith(OpenSDK.s_activity, appId);
		OpenSDK.addActivityCallback(new OpenSDK.iActivityCallback() {
 			@Override
			public void onStop() {
				// Stopping the activity tears down the banner and its window panel. A later
				// showAds(0) builds both again.
				Adnet.hideBannerAd();
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
			}

			@Override
			public void onDestroy() {
			}

			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				return false;
			}

			@Override
			public void onNewIntent(Intent intent) {
			}

			@Override
			public void onPause() {
			}

			@Override
			public void onRestart() {
			}

			@Override
			public void onResume() {
			}
		});
	}
	
	private static boolean checkPermissions() {
		
		// All three permissions must be granted, and && stops at the first one that is missing.
		// Only showSplashAd refuses to run without them.
		return OpenSDK.checkPermission(Manifest.permission.READ_PHONE_STATE) 
				&& OpenSDK.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& OpenSDK.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
	}
	
	/**
	 * Only types 1 (interstitial) and 4 (reward) can be preloaded. Any other code does nothing.
	 */
	public static void preloadAds(final int adsType) {
		
		OpenSDK.s_activity.runOnUiThread( new Runnable() {
			 public void run() {
				if(adsType == 1) {
					preloadFullScreenAd();
				} else if(adsType == 4) {
					preloadRewardAd();
				}
			}
		} );
	}
	
	/**
	 * Dispatches 1 to the interstitial, 0 to the banner, -1 to the splash and 4 to the reward ad.
	 * Other codes are ignored.
	 */
	public static void showAds(final int adsType) {
		
		OpenSDK.s_activity.runOnUiThread( new Runnable() {
			 public void run() {
				if(adsType == 1) {
					showFullScreenAd();
				} else if(adsType == 0) {
					showBannerAd();
				} else if(adsType == -1) {
					showSplashAd();
				} else if(adsType == 4) {
					showRewardAd();
				}
			}
		} );
	}
	
	/**
	 * Only the interstitial and the banner can be hidden here. The splash removes its own
	 * container when it ends.
	 */
	public static void hideAds(final int adsType) {
		
		OpenSDK.s_activity.runOnUiThread( new Runnable() {
			 public void run() {
				if(adsType == 1) {
					hideFullScreenAd();
				} else if(adsType == 0) {
					hideBannerAd();
				}
			}
		} );	
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	
	private static void removeContainer(final FrameLayout container) {
		
		// Posted to the UI thread again even when called from a splash listener, so removal
		// happens after that callback returns. removeView throws if the view is no longer
		// attached; that exception is caught and printed.
		OpenSDK.s_activity.runOnUiThread( new Runnable() {
			 public void run() {
				 try {
					 // Clearing the reference makes a late onADLoaded skip showAd for a container
					 // that has been removed.
					 if(s_splashAd != null) {
						 s_splashAd = null;
					 }
					 s_wm.removeView(container);
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
			}
		} );
	}
	
	private static void showSplashAd() {
		if(splashId == null || splashId.isEmpty()) {
			Log.e(TAG, "splashId is null.");
			return;
		}
		
		if(!checkPermissions()) {
			Log.e(TAG, "permissions are not enough.");
			return;
		}
		
		if(s_wm == null) {
			s_wm = (WindowManager) OpenSDK.s_activity.getSystemService(Context.WINDOW_SERVICE);
		}
		
		// A full-screen panel over the activity. FLAG_NOT_FOCUSABLE keeps key input focus away
		// from this window.
		LayoutParams wac = new LayoutParams();
       	wac.type = LayoutParams.TYPE_APPLICATION_PANEL;
       	wac.width = LayoutParams.MATCH_PARENT;
       	wac.height = LayoutParams.MATCH_PARENT;
       	wac.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;

       	final FrameLayout container = new FrameLayout(OpenSDK.s_activity);
       	// The container is attached before the ad is requested and covers the screen while
       	// loading. Both onADDismissed and onNoAD remove it through removeContainer.
       	s_wm.addView(container, wac);
	       
        // Handed to SplashAD as its skip control.
        Button skipView = new Button(OpenSDK.s_activity);
        skipView.setText(" Skip ");
        skipView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // 1.创建开屏广告
 		s_splashAd = new SplashAD(OpenSDK.s_activity, skipView, splashId, new SplashADListener() {

 			@Override
 			public void onADDismissed() {
 				removeContainer(container);
 			}

 			@Override
 			public void onNoAD(AdError error) {
 				Log.e(TAG, String.format(Locale.getDefault(), "SplashAD onNoAD, error code: %d, error msg: %s", error.getErrorCode(), error.getErrorMsg()));
 				removeContainer(container);
 			}

 			@Override
 			public void onADLoaded(long expireTimestamp) {
 				// The container is filled only while s_splashAd is still set; removeContainer
 				// clears it.
 				if(s_splashAd != null) {
 					s_splashAd.showAd(container);
 				}
 			}

 			@Override
 			public void onADPresent() {
 			}

 			@Override
 			public void onADClicked() {
 			}

 			@Override
 			public void onADTick(long arg0) {
 			}

 			@Override
 			public void onADExposure() {
 			}
 		}, 0); 
 		// fetchAdOnly requests the ad without displaying it. Display happens in onADLoaded through
 		// showAd.
 		s_splashAd.preLoad();
 		s_splashAd.fetchAdOnly();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static void do_showFullScreenAd() {
		
		// A preloaded interstitial is shown at once, and only once. Otherwise any old instance is
		// destroyed and a new one shows itself as soon as it arrives.
		if(s_interstitialAd != null && s_interstitial_ok) {
			s_interstitial_ok = false;
			s_interstitialAd.show();
			return;
		}
		
		// Destroys any earlier instance, including a preload that has not arrived, before a new
		// one replaces it.
		hideFullScreenAd();
		
		if(fullId == null || fullId.isEmpty()) {
			Log.e(TAG, "fullId is null.");
			return;
		}
		
		// 1. 创建插屏广告
		s_interstitial_ok = false;
		s_interstitialAd =  new UnifiedInterstitialAD(OpenSDK.s_activity, fullId, new UnifiedInterstitialADListener() {

            @Override
            public void onADReceive() {
            	// Shown at once, so it is never left ready for a later show call.
            	s_interstitial_ok = false;
            	s_interstitialAd.show();
            }

            @Override
            public void onNoAD(AdError e) {
                // No ad means nothing is shown and no result reaches the caller. The failure is
                // only logged.
                Log.e(TAG, String.format(Locale.getDefault(), "FullScreen onNoAD, error code: %d, error msg: %s", e.getErrorCode(), e.getErrorMsg()));
            }

            @Override
            public void onADOpened() {
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADClosed() {
            }
        });
		// Only starts the request. The ad appears later, from onADReceive.
		s_interstitialAd.loadAD();
	}
	
	private static void showFullScreenAd() {
		try {
			// Exceptions from creating or showing the ad are printed and swallowed so they do not
			// escape the UI-thread Runnable.
			do_showFullScreenAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The flag is reset before the instance is destroyed, so the show path cannot reuse a
	 * destroyed instance. With no instance, only the flag changes.
	 */
	private static void hideFullScreenAd() {
		
		s_interstitial_ok = false;
		if(s_interstitialAd != null) {
			s_interstitialAd.destroy();
			s_interstitialAd = null;
		}	
	}
	
	private static void do_preloadFullScreenAd() {
		
		if(fullId == null || fullId.isEmpty()) {
			Log.e(TAG, "fullId is null.");
			return;
		}
		
		// 1. 创建插屏广告
		s_interstitial_ok = false;
		// This listener only marks the ad as ready. do_showFullScreenAd shows it on the next
		// showAds(1).
		s_interstitialAd =  new UnifiedInterstitialAD(OpenSDK.s_activity, fullId, new UnifiedInterstitialADListener() {

            @Override
            public void onADReceive() {
            	// Setting true lets the next showAds(1) take the early show-and-return path.
            	s_interstitial_ok = true;
            }

            @Override
            public void onNoAD(AdError e) {
                Log.e(TAG, String.format(Locale.getDefault(), "Preload Fullscreen onNoAD, error code: %d, error msg: %s", e.getErrorCode(), e.getErrorMsg()));
            }

            @Override
            public void onADOpened() {
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADExposure() {
            }

            @Override
            public void onADClicked() {
            }

            @Override
            public void onADLeftApplication() {
            }

            @Override
            public void onADClosed() {
            }
        });
		s_interstitialAd.loadAD();
	}
	
	private static void preloadFullScreenAd() {
		
		try {
			// Dropping the old instance first means repeated preloads keep only the newest one.
			hideFullScreenAd();
			do_preloadFullScreenAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////

	private static void showBannerAd() {
		
		// Each show starts from nothing, because any banner and its panel are destroyed and a
		// fresh banner is loaded.
		hideBannerAd();
		
		if(s_wm == null) {
			s_wm = (WindowManager) OpenSDK.s_activity.getSystemService(Context.WINDOW_SERVICE);
		}
		
		// hideBannerAd has just cleared s_container, so a new panel is created on every show.
		if(s_container == null) {
	        // The (type, flags) constructor sizes the window to match the parent. updateAdView
	        // then replaces this with wrap-content parameters.
	        final LayoutParams wac = new LayoutParams(LayoutParams.TYPE_APPLICATION_PANEL, LayoutParams.FLAG_NOT_FOCUSABLE);
	        s_container = new FrameLayout(OpenSDK.s_activity);
			s_wm.addView(s_container, wac);
			// The panel starts centered. The configured position is applied only once the banner
			// is first exposed.
			updateAdView(0);
		}
		
		try {
			// 创建Banner广告
			 s_bannerAd = new UnifiedBannerView(OpenSDK.s_activity, bannerId, new UnifiedBannerADListener() {
						
				@Override
				public void onNoAD(AdError e) {
					Log.e(TAG, String.format(Locale.getDefault(), "Banner onNoAD, error code: %d, error msg: %s", e.getErrorCode(), e.getErrorMsg()));
				} 
				
				@Override
		        public void onADReceive() {
		        }
		                    
				public void onADExposure(){
					OpenSDK.s_activity.runOnUiThread( new Runnable() {
						 public void run() {
							 // Moves the panel to bannerPos once the banner has been seen. It is
							 // posted to the UI thread because it runs inside an SDK callback.
							 updateAdView(bannerPos);
						}
					} );
				}
		                
	            public void onADClosed() {
	            }
		                
	            public void onADClicked() {
	            }

				@Override
				public void onADOpenOverlay() {
				}

				@Override
				public void onADCloseOverlay() {
				}

				@Override
				public void onADLeftApplication() {
				}
		    });
	            // 将广告条加入到容器中
	        s_container.addView(s_bannerAd);
	            	 
	        // The banner is attached to the container before loadAD, so it renders in place when
	        // the ad arrives.
	        s_bannerAd.loadAD();
	    } catch (Exception e) {
	        	e.printStackTrace();
	    }   
		 
	}
	
	/**
	 * Rebuilds the panel's layout with wrap-content size and a gravity taken from pos: 0 center, 1
	 * top, 2 top-start, 3 top-end, 4 bottom, 5 bottom-start, 6 bottom-end. Any other value leaves
	 * gravity at its default. For example, pos 3 gives END|TOP, which is the top-right corner in a
	 * left-to-right layout.
	 */
	private static void updateAdView(int pos){

		LayoutParams lp = new LayoutParams();
		lp.type = LayoutParams.TYPE_APPLICATION_PANEL;
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		lp.flags |= LayoutParams.FLAG_NOT_FOCUSABLE;

		switch(pos){
		case 0:
			lp.gravity = Gravity.CENTER;
			break;
		case 1:
			lp.gravity = Gravity.TOP;
			break;
		case 2:
			lp.gravity = Gravity.START | Gravity.TOP;
			break;
		case 3:
			lp.gravity = Gravity.END | Gravity.TOP;
			break;
		case 4:
			lp.gravity = Gravity.BOTTOM;
			break;
		case 5:
			lp.gravity = Gravity.START | Gravity.BOTTOM;
			break;
		case 6:
			lp.gravity = Gravity.END | Gravity.BOTTOM;
			break;
		}
		
		// s_container must already have been added to s_wm, because updateViewLayout works only on
		// an attached view.
		s_wm.updateViewLayout(s_container, lp);
	}
	
	/**
	 * The banner is destroyed first, then the panel is emptied, detached from the window and
	 * forgotten. Calling this with nothing shown does nothing.
	 */
	private static void hideBannerAd() {
		 
		if(s_bannerAd != null) {
			s_bannerAd.destroy();
			s_bannerAd = null;
		}
		 
		if(s_container != null) {
			s_container.removeAllViews();
			if(s_wm != null) {
				s_wm.removeView(s_container);
			}
			
			s_container.destroyDrawingCache();
			s_container = null;
		}

	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static void do_preloadRewardAd() {
		
		// A missing id skips loading and leaves the previous state untouched.
		if(rewardId == null || rewardId.isEmpty()) {
			Log.e(TAG, "rewardId is null.");
			return;
		}
		// Reward state: 0 loading, idle or shown, 1 loaded, 2 reward granted. Only state 2
		// reports the reward on close.
		s_rewardVideo_state = 0;
		
		s_rewardVideoAD = new RewardVideoAD(OpenSDK.s_activity, rewardId, new RewardVideoADListener() {

            public void onADLoad() {
            	// State 1 lets do_showRewardAd show this ad directly instead of loading another.
            	s_rewardVideo_state = 1;
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADShow() {
            }

            @Override
            public void onADExpose() {
            }

            @Override
            public void onReward() {
            	s_rewardVideo_state = 2;
            }

            @Override
            public void onADClick() {
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onADClose() {
            	// The reward is reported only if onReward fired during this ad, so closing early
            	// sends nothing.
            	if(s_rewardVideo_state == 2) {
            		OpenSDK.invokeCallback(3, 1, "coin");
            	}
            }

            @Override
            public void onError(AdError error) {
            	// A failed preload is only logged. The on-demand path also reports it through the
            	// callback.
            	Log.e(TAG, "Preload reward ad onError: " + error.getErrorCode() + " msg: " + error.getErrorMsg());
            }

        });
        //调用loadAD方法后，开发者需要关注广告从服务方拉回时的回调
        s_rewardVideoAD.loadAD();
		
	}
	
	private static void preloadRewardAd() {
		
		try {
			// The previous reward instance and state are dropped before a new preload begins.
			hideRewardAd();
			do_preloadRewardAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void do_showRewardAd() {
		
		// Only a loaded, not yet shown preload is shown directly, and the state goes back to 0 so it
		// is shown once. State 0 or 2 falls through and loads a fresh ad.
		if(s_rewardVideoAD != null && s_rewardVideo_state == 1) {
			s_rewardVideo_state = 0;
			s_rewardVideoAD.showAD();
			return;
		}
		
		// Drops any earlier instance and state before a fresh on-demand load.
		hideRewardAd();
		
		if(rewardId == null || rewardId.isEmpty()) {
			Log.e(TAG, "rewardId is null.");
			return;
		}
		
		s_rewardVideo_state = 0;
		s_rewardVideoAD = new RewardVideoAD(OpenSDK.s_activity, rewardId, new RewardVideoADListener() {

            public void onADLoad() {
            	// Shown at once, so the state stays 0 and never marks it loaded for a later show;
            	// onReward can still move it to 2.
            	s_rewardVideo_state = 0;
            	s_rewardVideoAD.showAD();
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADShow() {
            }

            @Override
            public void onADExpose() {
            }

            @Override
            public void onReward() {
            	s_rewardVideo_state = 2;
            }

            @Override
            public void onADClick() {
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onADClose() {
            	if(s_rewardVideo_state == 2) {
            		OpenSDK.invokeCallback(3, 1, "coin");
            	}
            }

            @Override
            public void onError(AdError error) {
            	Log.e(TAG, "reward ad onError: " + error.getErrorCode() + " msg: " + error.getErrorMsg());
            	// A failed on-demand reward ad reports -1 with "error" through the same callback
            	// the reward uses, so the caller hears of the failure.
            	OpenSDK.invokeCallback(3, -1, "error");
            }

        });
        //调用loadAD方法后，开发者需要关注广告从服务方拉回时的回调
        s_rewardVideoAD.loadAD();
	}
	
	private static void showRewardAd() {
		try {
			// Exceptions from creating or showing the reward ad are printed and kept inside the
			// UI-thread Runnable.
			do_showRewardAd();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only resets the state and drops the reference. It does not call into the ad SDK.
	 */
	private static void hideRewardAd() {
		s_rewardVideo_state = 0;
		if(s_rewardVideoAD != null) {
			s_rewardVideoAD = null;
		}
	}

}
