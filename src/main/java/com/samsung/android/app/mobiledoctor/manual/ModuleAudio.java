package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.control.GdAudioPath;

/**
 * Audio module helper of the speaker calibration and C2C tests: factory route, loopback, music
 * volume and playback of a raw resource. Path 0 is the speaker, 1 the receiver, any other value
 * turns the factory route off.
 */
public class ModuleAudio extends ModuleObject {
    private static final String TAG = "ModuleAudio";
    private static ModuleAudio mInstance = null;
    private static final String[] LOOPBACK_PATHS = {"mic1_spk", "mic2_spk", "mic3_spk", "ear_ear"};
    private static final String[] LOOPBACK_TYPES = {"packet", "pcm"};

    private final Context mContext;
    private final AudioManager mAudioManager;
    private final GdAudioPath mAudioPath;
    private MediaPlayer mMediaPlayer = null;

    private ModuleAudio(Context context) {
        super(context, "ModuleAudio");
        mContext = context;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mAudioPath = new GdAudioPath(mAudioManager);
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

    public void setAudioPath(int path) {
        Log.i(TAG, "setAudioPath " + path);
        if (path == 0) {
            mAudioPath.setFactoryTestRouteSpk();
        } else if (path == 1) {
            mAudioPath.setFactoryTestRouteRcv();
        } else {
            mAudioPath.setFactoryTestRouteOff();
        }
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
            Log.e(TAG, "playMedia: cannot open " + resId);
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
     * Turns the factory loopback on: path indexes mic1, mic2, mic3 to speaker or earphone to
     * earphone, type 0 is packet and 1 pcm; receiver swaps the speaker for the receiver.
     */
    public void startLoopback(int path, int type, boolean receiver) {
        String route = LOOPBACK_PATHS[path];
        if (receiver) {
            route = route.replace("spk", "rcv");
        }
        String cmd = "factory_test_loopback=on;factory_test_path=" + route + ";factory_test_type=" + LOOPBACK_TYPES[type];
        Log.i(TAG, "startLoopback " + cmd);
        mAudioManager.setParameters(cmd);
    }

    /**
     * The audio parameter key that holds speaker number spk's calibrated impedance in the reply of
     * "spk_calibration=off": "rdc=" for the first speaker, "rdc2=" for the second.
     */
    public String getSpkCalPath(int spk) {
        return spk == 0 ? "rdc=" : "rdc" + (spk + 1) + "=";
    }
}
