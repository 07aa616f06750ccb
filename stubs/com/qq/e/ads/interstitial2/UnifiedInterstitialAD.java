// Stand-in for the ad SDK, which no registry serves: it fetches nothing and shows a plain
// placeholder in a dialog, answering on the main thread.
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
	
	private final Activity activity;
	private final String posId;
	private final UnifiedInterstitialADListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Dialog dialog;
	
	public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
		this.activity = activity;
		this.posId = posId;
		this.listener = listener;
	}
	
	public void loadAD() {
		final AdError error = GDTADManager.getInstance().loadError(posId);
		handler.post(() -> {
			if(error != null) {
				listener.onNoAD(error);
			} else {
				listener.onADReceive();
			}
		});
	}
	
	/**
	 * Opens a dialog over the activity holding an orange placeholder.
	 */
	public void show() {
		// Unlike the SDK, whose show needs a loaded ad, this stub opens the placeholder even
		// before any loadAD or after onNoAD.
		if(dialog == null) {
			View adView = new View(activity);
			adView.setBackgroundColor(0xFFEF6C00);
			dialog = new Dialog(activity);
			dialog.setContentView(adView, new ViewGroup.LayoutParams(600, 900));
			dialog.setOnDismissListener(d -> listener.onADClosed());
		}
		dialog.show();
		listener.onADOpened();
		listener.onADExposure();
	}
	
	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		if(dialog != null) {
			dialog.dismiss();
		}
	}
}
