package com.samsung.android.app.mobiledoctor;

import android.media.AudioManager;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Audio as a device has it where Robolectric's shadows differ: a parameter string needs no
 * closing ';', and a static track takes 16-bit samples. robolectric.properties gives them to the
 * tests and the start command alike.
 */
public final class DeviceAudioShadows {
    private DeviceAudioShadows() {
    }

    @Implements(AudioManager.class)
    public static class Manager extends ShadowAudioManager {
        @Implementation
        @Override
        protected void setParameters(String keyValuePairs) {
            super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
        }
    }

    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        @Implementation
        protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
            return sizeInShorts;
        }
    }
}
