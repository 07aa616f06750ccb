// Stand-in for the ad SDK, which no registry serves: it only lets Adnet's code run.
package com.qq.e.comm.managers;

import android.content.Context;

import com.qq.e.comm.util.AdError;

public class GDTADManager {
	
	private static final GDTADManager s_instance = new GDTADManager();
	private String appId;
	
	public static GDTADManager getInstance() {
		return s_instance;
	}
	
	public void initWith(Context context, String appId) {
		this.appId = appId;
	}
	
	/**
	 * The error a load of posId ends in, or null when it succeeds.
	 */
	public AdError loadError(String posId) {
		if(appId == null || appId.isEmpty()) {
			return new AdError(4001, "SDK not initialised with an appId");
		}
		if(posId == null || posId.isEmpty()) {
			return new AdError(4002, "posId is empty");
		}
		return null;
	}
}
