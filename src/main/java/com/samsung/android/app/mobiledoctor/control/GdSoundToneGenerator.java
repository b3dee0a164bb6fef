/*
 * Builds a static AudioTrack that plays sine tones taken from mToneArray in order across equal
 * parts of the clip. It keeps the generated 16-bit samples so getOriginalSampleData can return a
 * thinned, scaled copy for comparison with recordings. getOriginalSampleData returns an empty list
 * until createAudioTrack has run.
 */
package com.samsung.android.app.mobiledoctor.control;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GdSoundToneGenerator {

    private static final String TAG = "GdSoundToneGenerator";

    short[] mOriginalSamples;
    private int[] mToneArray;
    private int mFrequency;
    private GdSoundAnalyzer.MicType mMicType;

    public GdSoundToneGenerator(int[] toneArray, int frequency, GdSoundAnalyzer.MicType micType) {
        mToneArray = toneArray;
        mFrequency = frequency;
        mMicType = micType;
    }

    /**
     * Maps a position to its share of the clip. With 3 tones and count 600, index 250 gives ratio
     * 0.417 and tone index 1. Any failure falls back to the first tone.
     */
    private double getTone (int index, int count) {
        double ratio = (double)index / (double)count;
        try {
            int toneArrayIndex = (int)(ratio * mToneArray.length);
            return mToneArray[toneArrayIndex];
        } catch (Exception e) {
            return mToneArray[0];
        }
    }

    public AudioTrack createAudioTrack(int durationInMs, int streamType) {
        // Rate * 2 * seconds, rounded down to even; 44100 Hz and 500 ms give 44100 samples.
        int count = (int)(mFrequency * 2.0 * (durationInMs / 1000.0)) & ~1;

        // Samples are built on the first call and rebuilt whenever count changes; otherwise they
        // are reused.
        if (mOriginalSamples == null || mOriginalSamples.length != count) {
            mOriginalSamples = new short[count];

            for (int i = 0; i < count; i += 2) {
                double tone = getTone(i, count);

                // The sine argument uses the even index i and is scaled to full 16-bit range; the
                // next slot repeats the same value.
                short sample = (short)(int)(Math.sin(i * 2 * Math.PI / (mFrequency/tone)) * 0x7FFF);
                mOriginalSamples[i] = sample;
                mOriginalSamples[i+1] = mOriginalSamples[i];
            }
        }

        // Static mode: the buffer of count * 2 bytes holds every sample written below.
        AudioTrack audioTrack = new AudioTrack(streamType,
                mFrequency, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, count * (Short.SIZE / 8),
                AudioTrack.MODE_STATIC);

        audioTrack.write(mOriginalSamples, 0, count);
        Log.i(TAG, "audioTrack size=" + mOriginalSamples.length);

        // This waits while the static track still reports STATE_NO_STATIC_DATA.
        while (true) {
            try {
                if (audioTrack.getState() == AudioTrack.STATE_NO_STATIC_DATA) {
                    Thread.sleep(10);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        // The marker at the end of the data fires onMarkerReached, which
        // GdSoundAnalyzer.startMedia uses to stop playback.
        audioTrack.setNotificationMarkerPosition(mOriginalSamples.length);

        return audioTrack;
    }

    /**
     * Keeps every 32nd (mono) or 64th (stereo) sample divided by 8; 44100 samples in mono give
     * 1379 values.
     */
    public List<Double> getOriginalSampleData() {
        List<Double> sampleOut = new ArrayList<Double>();
        int increment = 0;
        if (mOriginalSamples != null) {

            if (mMicType == GdSoundAnalyzer.MicType.STEREO) {
                increment = 64;
            } else {
                increment = 32;
            }
            for (int i = 0; i < mOriginalSamples.length; i = i + increment) {
                sampleOut.add(mOriginalSamples[i]/8.);
            }
        }

        return sampleOut;
    }

}
