package com.samsung.android.app.mobiledoctor;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import com.samsung.android.hardware.display.SemMdnieManager;

import java.io.BufferedInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio and services as a device has them where Robolectric's shadows differ: a parameter string needs no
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

    /** The player knows the app's raw sounds, each as long as its WAV data plays. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation
        protected static MediaPlayer create(Context context, int resid) {
            try (AudioInputStream sound = AudioSystem.getAudioInputStream(
                    new BufferedInputStream(context.getResources().openRawResource(resid)))) {
                int length = (int) (sound.getFrameLength() * 1000 / sound.getFormat().getFrameRate());
                // The source that Robolectric's create gives a raw resource.
                addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + resid),
                        new MediaInfo(length, 0));
            } catch (IOException | UnsupportedAudioFileException | Resources.NotFoundException e) {
                // Not a sound: no media, and create gives null.
            }
            return ShadowMediaPlayer.create(context, resid);
        }

        /**
         * A looping player posts one playback event per loop, as a phone plays on: Robolectric's posts the
         * next loop's event at the restart and again after the completion, so a pending one is replaced.
         */
        @Override
        public void postEventDelayed(MediaEvent event, long delay) {
            if (getMediaInfo().events.containsValue(event)) {
                getHandler().removeMessages(MEDIA_EVENT, event);
            }
            super.postEventDelayed(event, delay);
        }
    }

    /** The device's screen mode service, "mDNIe", is the firmware's SemMdnieManager. */
    @Implements(className = "android.app.ContextImpl")
    public static class Services extends ShadowContextImpl {
        @Implementation
        @Override
        protected Object getSystemService(String name) {
            return "mDNIe".equals(name) ? new SemMdnieManager() : super.getSystemService(name);
        }
    }
}
