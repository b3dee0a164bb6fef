/*
 * Runs each sound diagnosis unit through a ServiceHarness session. ManualUnits.open asks the host
 * to start a unit by its code and returns the unit's screen; the test then clicks buttons,
 * supplies microphone audio or presses a result-popup button, and h.verdict reads the result the
 * host received. Device features are static DeviceInfoManager flags, and recorded audio comes from
 * the static ShadowAudioRecord source, so both are reset before and after every test. Tests that
 * need a particular Build model set it through ShadowBuild before the session starts.
 */
package com.samsung.android.app.mobiledoctor.manual;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.ServiceHarness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBuild;

/** The sound units, each started by the host and answered on its screen. */
@RunWith(RobolectricTestRunner.class)
public class ManualSoundUnitsTest {

    /**
     * Runs on both sides of each test, so a flag or audio source set by one test is gone before
     * the next test starts, whatever order JUnit picks.
     */
    @Before
    @After
    public void clearDeviceInfo() throws Exception {
        // Sets every static, non-final boolean of DeviceInfoManager back to false and clears the
        // features and displays system properties.
        ManualUnits.clearDeviceInfo();
        // Removes the sine source that frequencyCheckPassesWhenTheMicsHearATone installs, so later
        // tests do not record its tone.
        ShadowAudioRecord.clearSource();
    }

    /**
     * For units whose popup fails through the common btn_fail id.
     */
    private static String failFromPopup(String code) throws Exception {
        return pressFromPopup(code, R.id.btn_fail);
    }

    /**
     * Opens the unit in a fresh session, presses the given popup button and returns the verdict.
     * Try-with-resources closes the session even when opening or pressing throws.
     */
    private static String pressFromPopup(String code, int button) throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            ServiceHarness.pressResult(ManualUnits.open(h, code), button);
            return h.verdict(code);
        }
    }

    @Test
    public void speakerFirstMicPassesOnlyWhenSampleAndRecordingAreHeard() throws Exception {
        // AH9 runs only with a built-in mic; the next test shows that, without one, it is
        // NOT_SUPPORT.
        DeviceInfoManager.mBuintInMic = true;
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = ManualUnits.open(h, "AH9");
            // waitFor idles the main looper in 100 ms steps until the yes button is visible and
            // enabled, because click throws on a button that is not shown.
            ManualUnits.click(unit, R.id.play_sound_button);
            ManualUnits.waitFor(() -> ManualUnits.shown(unit, R.id.play_sound_yes_button));
            ManualUnits.click(unit, R.id.play_sound_yes_button);
            // A second play-and-confirm round follows, the recording after the sample, as the test
            // name says; PASS is expected only after both rounds.
            ManualUnits.click(unit, R.id.play_sound_button);
            ManualUnits.waitFor(() -> ManualUnits.shown(unit, R.id.play_sound_yes_button));
            ManualUnits.click(unit, R.id.play_sound_yes_button);
            assertEquals("PASS", h.verdict("AH9"));
        }
    }

    @Test
    public void speakerFirstMicIsNotSupportedWithoutBuiltInMic() throws Exception {
        DeviceInfoManager.mBuintInMic = false;
        try (ServiceHarness h = ServiceHarness.start()) {
            // Nothing is pressed here: opening AH9 with the flag false is enough to produce the
            // verdict.
            ManualUnits.open(h, "AH9");
            assertEquals("NOT_SUPPORT", h.verdict("AH9"));
        }
    }

    @Test
    public void speakerSecondMicFails() throws Exception {
        DeviceInfoManager.mSubMic = true;
        // AH0's popup has its own fail id, btn_mic_fail, so this test calls pressFromPopup
        // directly.
        assertEquals("FAIL", pressFromPopup("AH0", R.id.btn_mic_fail));
    }

    @Test
    public void receiverFirstMicPasses() throws Exception {
        DeviceInfoManager.mBuintInMic = true;
        // AH1 is given both a built-in mic and an earpiece receiver before it opens.
        DeviceInfoManager.mEarpieceReceiver = true;
        try (ServiceHarness h = ServiceHarness.start()) {
            ServiceHarness.pressResult(ManualUnits.open(h, "AH1"), R.id.btn_pass);
            assertEquals("PASS", h.verdict("AH1"));
        }
    }

    @Test
    public void earphoneLoopbackFails() throws Exception {
        DeviceInfoManager.mIsJDMSupport = true;
        assertEquals("FAIL", failFromPopup("AH3"));
    }

    @Test
    public void stereoSpeakerFails() throws Exception {
        assertEquals("FAIL", failFromPopup("AH4"));
    }

    @Test
    public void usbEarphoneLoopbackFails() throws Exception {
        // The model is set before the session starts, so the unit sees it as soon as it opens.
        ShadowBuild.setModel("SM-G981N");
        assertEquals("FAIL", failFromPopup("AH5"));
    }

    @Test
    public void viAmpFails() throws Exception {
        ShadowBuild.setModel("SM-G973N");
        assertEquals("FAIL", failFromPopup("AH6"));
    }

    @Test
    public void speakerThirdMicFails() throws Exception {
        ShadowBuild.setModel("SM-G981N");
        // AH7 fails through btn_spk_fail, not btn_fail.
        assertEquals("FAIL", pressFromPopup("AH7", R.id.btn_spk_fail));
    }

    @Test
    public void receiverSecondMicFails() throws Exception {
        DeviceInfoManager.mSubMic = true;
        DeviceInfoManager.mEarpieceReceiver = true;
        assertEquals("FAIL", failFromPopup("AHA"));
    }

    @Test
    public void frequencyPlaybackFails() throws Exception {
        assertEquals("FAIL", failFromPopup("AH2"));
    }

    @Test
    public void frequencyPlaybackPassesOnceEveryTonePlayedIsConfirmed() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = ManualUnits.open(h, "AH2");
            // Each of the three tones is played and then confirmed with imageBtn2; the PASS is
            // checked only after all three are done.
            for (int tone : new int[] {R.id.freq_100, R.id.freq_200, R.id.freq_300}) {
                ManualUnits.click(unit, tone);
                ManualUnits.click(unit, R.id.imageBtn2);
            }
            assertEquals("PASS", h.verdict("AH2"));
        }
    }

    @Test
    public void frequencyPlaybackToneLoopsOnUntilTheOperatorFails() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            Activity unit = ManualUnits.open(h, "AH2");
            ManualUnits.click(unit, R.id.freq_100);
            // Lets 60 s of looper time pass before the operator fails the unit. waitFor moves the
            // clock 100 ms per pass, about 600 passes, which fits within its 20 s real-time cap.
            // The verdict must still be the operator's FAIL.
            long end = SystemClock.uptimeMillis() + 60000;
            ManualUnits.waitFor(() -> SystemClock.uptimeMillis() > end);
            ServiceHarness.pressResult(unit, R.id.btn_fail);
            assertEquals("FAIL", h.verdict("AH2"));
        }
    }

    @Test
    public void frequencyCheckSkips() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            ServiceHarness.pressResult(ManualUnits.open(h, "AH8"), R.id.btn_skip);
            assertEquals("SKIP", h.verdict("AH8"));
        }
    }

    @Test
    public void frequencyCheckAsksForACheckWhenEveryPathIsSilent() throws Exception {
        DeviceInfoManager.mEarpieceReceiver = true;
        try (ServiceHarness h = ServiceHarness.start()) {
            // AH8 measures on its own, so the harness is given 40 000 ms to wait for its result.
            h.timeoutMs = 40000;
            ManualUnits.open(h, "AH8");
            // The all-silent case named by the test: AH8 sends a SOUND_FAIL_ITEM notification with
            // IS_SPEAKER_FAIL true, and then its verdict is CHECK.
            assertEquals("true", h.await("AH8", "SOUND_FAIL_ITEM").get("IS_SPEAKER_FAIL"));
            assertEquals("CHECK", h.verdict("AH8"));
        }
    }

    @Test
    public void frequencyCheckFlagsASilentSpeakerOnADeviceWithoutReceiver() throws Exception {
        // Same as the test above, but the earpiece receiver flag stays false, so only the speaker
        // path is present.
        try (ServiceHarness h = ServiceHarness.start()) {
            h.timeoutMs = 40000;
            ManualUnits.open(h, "AH8");
            assertEquals("true", h.await("AH8", "SOUND_FAIL_ITEM").get("IS_SPEAKER_FAIL"));
            assertEquals("CHECK", h.verdict("AH8"));
        }
    }

    @Test
    public void frequencyCheckPassesWhenTheMicsHearATone() throws Exception {
        DeviceInfoManager.mEarpieceReceiver = true;
        // Every AudioRecord read the unit makes during this test draws from this source, until
        // clearDeviceInfo clears it.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int mSample;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // mSample keeps counting across calls, so successive buffers continue one unbroken
                // wave. Sample n is 16000·sin(2π·784·n/48000), a 784 Hz tone at a 48 kHz rate and
                // about half of full 16-bit scale.
                for (int i = 0; i < sizeInShorts; i++, mSample++) {
                    audioData[offsetInShorts + i] = (short) (16000 * Math.sin(2 * Math.PI * 784 * mSample / 48000.0));
                }
                // Reports the whole request as filled, so reads never come back short.
                return sizeInShorts;
            }
        });
        try (ServiceHarness h = ServiceHarness.start()) {
            h.timeoutMs = 40000;
            ManualUnits.open(h, "AH8");
            assertEquals("PASS", h.verdict("AH8"));
        }
    }

    @Test
    public void jigTestSkips() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            ServiceHarness.pressResult(ManualUnits.open(h, "AHC"), R.id.btn_skip);
            assertEquals("SKIP", h.verdict("AHC"));
        }
    }

    @Test
    public void jigTestSendsTheFiveTonesItMeasured() throws Exception {
        try (ServiceHarness h = ServiceHarness.start()) {
            // The jig run gets 60 000 ms, longer than the AH8 tests.
            h.timeoutMs = 60000;
            ManualUnits.open(h, "AHC");
            // SOUND_FREQ_DATA carries a JSON string; its SOUND_FREQ_BUNDLE object holds
            // TONE_ARRAY, which lists the five tones in order as strings.
            JSONObject data = new JSONObject(h.await("AHC", "SOUND_FREQ_CHECK_DATA_JIG").get("SOUND_FREQ_DATA"));
            assertEquals("[\"300\",\"500\",\"800\",\"1000\",\"1300\"]",
                    data.getJSONObject("SOUND_FREQ_BUNDLE").getString("TONE_ARRAY"));
            // With no audio source set, the measured data is still sent even though the run ends
            // as FAIL.
            assertEquals("FAIL", h.verdict("AHC"));
        }
    }

    @Test
    public void speakerThirdMicTestFails() throws Exception {
        ShadowBuild.setModel("SM-G981N");
        assertEquals("FAIL", failFromPopup("AHB"));
    }
}
