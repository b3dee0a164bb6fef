package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Singleton for the audio steps of the calibration and loopback tests: factory route, music
 * volume, playing a raw sound and the factory loopback.
 */
class ModuleAudio extends ModuleObject {
    private static final String TAG = "ModuleAudio";
    private static final String[] AUDIO_PATH = {"spk", "rcv", "ear", "hdmi", "off"};
    private static final String[] LOOPBACK_MIC = {"mic1", "mic2", "mic3"};
    private static final String[] SPK_CAL_PATH = {"rdc=", "rdc_r="};
    private static ModuleAudio mInstance = null;

    private final Context mContext;
    private final AudioManager mAudioManager;
    private MediaPlayer mMediaPlayer;

    private ModuleAudio(Context context) {
        super(context, "ModuleAudio");
        mContext = context;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Only the first context is kept, as in ModulePower.
     */
    public static ModuleAudio instance(Context context) {
        if (mInstance == null) {
            mInstance = new ModuleAudio(context);
        }
        return mInstance;
    }

    /**
     * value indexes AUDIO_PATH: 0 is "spk" and 4 is "off".
     */
    public void setAudioPath(int value) {
        mAudioManager.setParameters("factory_test_route=" + AUDIO_PATH[value]);
        Log.i(TAG, "factory_test_route=" + AUDIO_PATH[value]);
    }

    /**
     * The key under which the amp reports the calibration of speaker index (0 is the main one).
     */
    public String getSpkCalPath(int index) {
        return SPK_CAL_PATH[index];
    }

    public void setStreamMusicVolumeIndex(int index) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
    }

    public void setStreamMusicVolumeZero() {
        setStreamMusicVolumeIndex(0);
    }

    public void playMedia(int resId, boolean loop) {
        stopMedia();
        mMediaPlayer = MediaPlayer.create(mContext, resId);
        if (mMediaPlayer == null) {
            Log.i(TAG, "playMedia: no player for " + resId);
            return;
        }
        mMediaPlayer.setLooping(loop);
        mMediaPlayer.start();
    }

    public void stopMedia() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Loops the mic given by index (0 is the main mic) to the output path given by its AUDIO_PATH
     * index, in real time or in packets.
     */
    public void startLoopback(int path, int mic, boolean realtime) {
        String param = "factory_test_loopback=on;factory_test_path=" + LOOPBACK_MIC[mic] + "_" + AUDIO_PATH[path]
                + ";factory_test_type=" + (realtime ? "realtime" : "packet");
        mAudioManager.setParameters(param);
        Log.i(TAG, param);
    }
}
