/*
 * Forwards game analytics calls to the tracking and metrics library. Each call is wrapped in a try
 * block, so any failure is logged and never reaches the caller.
 */
package com.my.hustlecastle;

import android.util.Log;

import java.util.HashMap;

import ru.pelraro.mrgservice.MRGSMetrics;
import ru.pelraro.mrgservice.MRGSMyTracker;

public class StatisticsHelper {
	private static final String TAG = "StatisticsHelper";

	/**
	 * Example: params "level=5;mode=pvp" gives {level:5, mode:pvp}. A pair such as "flag" or
	 * "flag=" splits into one part and is skipped. In "a=b=c" only "b" is kept as the value.
	 */
	public static void sendMyTrackerEvent(String key, String params) {
		Log.d(TAG, "sendMyTrackerEvent");
		try {
			String[] paramsPairs = params.split(";");
			HashMap<String, String> paramsMap = new HashMap<>();
			for (String paramPair : paramsPairs) {
				String[] param = paramPair.split("=");
				if (param.length < 2) {
					continue;
				}
				paramsMap.put(param[0], param[1]);
			}
			MRGSMyTracker.getInstance().trackEvent(key, paramsMap);
		} catch (Exception e) {
			Log.e(TAG, "sendMyTrackerEvent exception", e);
		}
	}

	public static void addMRGSMetric(int section, int index, int result, int cost) {
		try {
			MRGSMetrics.addMetric(section, index, result, cost);
		} catch (Exception e) {
			Log.e(TAG, "sendMRGSMetric exception", e);
		}
	}
}
