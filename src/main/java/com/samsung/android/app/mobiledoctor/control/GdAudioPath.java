/*
 * Routes audio for the factory sound tests by sending one key=value pair per call to
 * AudioManager.setParameters: factory_test_route picks the speaker, the receiver or off, and
 * factory_test_mic_check picks the main, sub or third microphone or off. With a null AudioManager
 * every setter does nothing.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.media.AudioManager;
import android.util.Log;

/**
 * Factory audio routing for the sound tests: each call sets one audio HAL parameter.
 */
public class GdAudioPath {
	private static final String TAG = "GdAudioPath";

	private final AudioManager mAudioManager;

	public GdAudioPath(AudioManager audioManager) {
		mAudioManager = audioManager;
	}

	private void set(String key, String value) {
		if (mAudioManager == null) {
			return;
		}
		// Each pair ends with ';'; for example setFactoryTestRouteRcv sends
		// "factory_test_route=rcv;" and logs it without the semicolon.
		mAudioManager.setParameters(key + "=" + value + ";");
		Log.i(TAG, key + "=" + value);
	}

	public void setFactoryTestRouteSpk() {
		set("factory_test_route", "spk");
	}

	public void setFactoryTestRouteRcv() {
		set("factory_test_route", "rcv");
	}

	public void setFactoryTestRouteOff() {
		set("factory_test_route", "off");
	}

	public void setFactoryTestMicCheckMain() {
		set("factory_test_mic_check", "main");
	}

	public void setFactoryTestMicCheckSub() {
		set("factory_test_mic_check", "sub");
	}

	public void setFactoryTestMicCheckThird() {
		set("factory_test_mic_check", "third");
	}

	public void setFactoryTestMicCheckOff() {
		set("factory_test_mic_check", "off");
	}
}
