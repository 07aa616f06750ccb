// Stand-in for the ad SDK, which no registry serves: it fetches nothing and shows a plain
// placeholder, answering on the main thread.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

public class UnifiedBannerView extends FrameLayout {
	
	private final String posId;
	private final UnifiedBannerADListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
		super(activity);
		this.posId = posId;
		this.listener = listener;
	}
	
	/**
	 * On success puts a green banner-sized placeholder into this view.
	 */
	public void loadAD() {
		final AdError error = GDTADManager.getInstance().loadError(posId);
		handler.post(() -> {
			if(error != null) {
				listener.onNoAD(error);
				return;
			}
			listener.onADReceive();
			View adView = new View(getContext());
			adView.setBackgroundColor(0xFF2E7D32);
			addView(adView, new LayoutParams(640, 100));
			listener.onADExposure();
		});
	}
	
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		removeAllViews();
	}
}
