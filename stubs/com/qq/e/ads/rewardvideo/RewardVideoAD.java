// Stand-in for the ad SDK, which no registry serves: it fetches nothing and plays no video, but
// answers on the main thread as a video played through to its reward would.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
	
	private final String posId;
	private final RewardVideoADListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	
	public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
		this.posId = posId;
		this.listener = listener;
	}
	
	public void loadAD() {
		final AdError error = GDTADManager.getInstance().loadError(posId);
		handler.post(() -> {
			if(error != null) {
				listener.onError(error);
				return;
			}
			listener.onADLoad();
			listener.onVideoCached();
		});
	}
	
	public void showAD() {
		// All five callbacks come in one task here, whereas the SDK spreads them over the video's
		// playback.
		handler.post(() -> {
			listener.onADShow();
			listener.onADExpose();
			listener.onVideoComplete();
			listener.onReward();
			listener.onADClose();
		});
	}
}
