// Stand-in for the ad SDK, which no registry serves: it fetches nothing and shows a plain
// placeholder, answering on the main thread.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

public class SplashAD {
	
	private static final long SHOW_MILLIS = 5000;
	private static final long EXPIRE_MILLIS = 30 * 60 * 1000;
	
	private final Activity activity;
	private final View skipView;
	private final String posId;
	private final SplashADListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * fetchDelay is ignored here, whereas the SDK uses it as the fetch timeout.
	 */
	public SplashAD(Activity activity, View skipView, String posId, SplashADListener listener, int fetchDelay) {
		this.activity = activity;
		this.skipView = skipView;
		this.posId = posId;
		this.listener = listener;
	}
	
	public void preLoad() {
		// Nothing to cache: the placeholder needs no material.
	}
	
	public void fetchAdOnly() {
		final AdError error = GDTADManager.getInstance().loadError(posId);
		handler.post(() -> {
			if(error != null) {
				listener.onNoAD(error);
			} else {
				listener.onADLoaded(System.currentTimeMillis() + EXPIRE_MILLIS);
			}
		});
	}
	
	/**
	 * Shows a blue placeholder with the skip view until the skip view is clicked or
	 * SHOW_MILLIS have passed.
	 */
	public void showAd(final ViewGroup container) {
		final View adView = new View(activity);
		adView.setBackgroundColor(0xFF1565C0);
		container.addView(adView, new ViewGroup.LayoutParams(-1, -1));
		container.addView(skipView);
		final Runnable dismiss = () -> {
			handler.removeCallbacksAndMessages(null);
			skipView.setOnClickListener(null);
			container.removeView(adView);
			container.removeView(skipView);
			listener.onADDismissed();
		};
		skipView.setOnClickListener(v -> dismiss.run());
		handler.postDelayed(dismiss, SHOW_MILLIS);
		// This stub never sends onADTick, whereas the SDK reports the splash countdown through it.
		listener.onADPresent();
		listener.onADExposure();
	}
}
