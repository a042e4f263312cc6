/*
 * Wraps one advertising object from the advertising library for the game's banner placement and
 * exposes static entry points for the game. startInit creates the object once, registers this
 * helper for load and show callbacks, and starts loading. The game learns about changes only
 * through Unity messages. Availability flips to true or false when a load finishes or fails. After
 * each show, the reward flag is sent and loading starts again. canShow and show do nothing useful
 * until startInit has created the object.
 */
package com.my.hustlecastle;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import ru.pelraro.mrgservice.MRGSAdvertisingFactory;
import ru.pelraro.mrgservice.advertising.MRGSAdvert;

public class PiligrimAdvertisingBannerHelper implements MRGSAdvert.LoadDelegate, MRGSAdvert.ShowDelegate {
	private static final String TAG = PiligrimAdvertisingBannerHelper.class.getName();
	private MRGSAdvert advertising;
	/**
	 * The single instance that all static entry points use; its advertising field is shared
	 * between the game's calls and the library's callbacks.
	 */
	public static PiligrimAdvertisingBannerHelper instance = new PiligrimAdvertisingBannerHelper();

	/**
	 * Creates the object and attaches delegates only on the first call. Every later call still
	 * reloads the content. Failures are logged, and if the factory returns null, nothing is
	 * loaded.
	 */
	private void init() {
		try {
			if (advertising == null) {
				advertising = MRGSAdvertisingFactory.getMRGSAdvertising();
				if (advertising != null) {
					advertising.setLoadDelegate(this);
					advertising.setShowDelegate(this);
				}
			}
			if (advertising != null) {
				advertising.loadContent();
			}
		} catch (Exception e) {
			Log.e(TAG, "MRGService.instance().getMRGSAdvertising", e);
		}
	}

	private boolean canShowContent() {
		try {
			return advertising != null && advertising.canShowContent();
		} catch (Exception e) {
			Log.e(TAG, "advertising.canShowContent", e);
			return false;
		}
	}
	/**
	 * Logs and returns in three cases: before init, while nothing is loaded, or when the library
	 * refuses to show. The game then receives no finish message for that call.
	 */
	private void showContent(String key) {
		if (advertising == null) {
			Log.w(TAG, "Piligrim banner not initialized yet");
			return;
		}
		if (!canShowContent()) {
			Log.w(TAG, "Piligrim banner can't show content");
			return;
		}
		try {
			advertising.showContent(key);
		} catch (Exception e) {
			Log.e(TAG, "advertising.showContent", e);
		}
	}

	@Override
	public void onAdvertisingLoaded() {
		UnityPlayer.UnitySendMessage("MainObject", "AvailabilityPiligrimBannerChanged", String.valueOf(true));
	}

	@Override
	public void onAdvertisingLoadingError() {
		Log.e(TAG, "Piligrim banner loading error");
		UnityPlayer.UnitySendMessage("MainObject", "AvailabilityPiligrimBannerChanged", String.valueOf(false));
	}

	/**
	 * Reloads right after a show so the next banner is ready. Availability is reported again only
	 * through the load callbacks above.
	 */
	@Override
	public void onAdvertisingFinished(boolean wasRewarded) {
		UnityPlayer.UnitySendMessage("MainObject", "PiligrimRewardBannerFinished", String.valueOf(wasRewarded));
		try {
			if (advertising != null) {
				advertising.loadContent();
			}
		} catch (Exception e) {
			Log.e(TAG, "advertising.loadContent", e);
		}
	}

	public static boolean canShow() {
		try {
			return instance.canShowContent();
		} catch (Exception e) {
			Log.e(TAG, "instance.canShowContent", e);
			return false;
		}
	}

	public static void show(String key) {
		try {
			instance.showContent(key);
		} catch (Exception e) {
			Log.e(TAG, "instance.showContent", e);
		}
	}

	public static void startInit() {
		instance.init();
	}
}
