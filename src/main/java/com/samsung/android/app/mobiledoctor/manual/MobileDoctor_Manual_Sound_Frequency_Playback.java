/*
 * Runs a manual sound test that plays looping low-frequency tones and records the tester's pass or
 * fail verdict. onCreate may end early with an NA or NS result; otherwise it wires three tone
 * toggles, each of which stops playback, resets the verdict buttons and starts its own tone
 * through startMedia. The shared resID field links the toggles to the verdict buttons: pass
 * confirms the tone last started, and only after all three are confirmed does the activity finish
 * and report PASS, while fail finishes and reports FAIL at once. isSent stops the verdict buttons
 * and mOnClick from reporting a result more than once per instance. onResume raises the music
 * volume and sets the route, and onPause stops playback and sends a loopback-off parameter.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Common;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.utils.Utils;

@DiagnosticsUnitAnno(DiagCode = "AH2", DiagOrder = 30330, DiagType = DiagType.MANUAL, Repair = false)
public class MobileDoctor_Manual_Sound_Frequency_Playback extends MobileDoctorBaseActivity {
    /**
     * Indexes into AUDIO_PATH; setAudioPath uses them to pick the route name, so their values must
     * match that array's order.
     */
    public static final int AUDIO_PATH_SPK = 0;
    public static final int AUDIO_PATH_RCV = 1;
    public static final int AUDIO_PATH_EAR = 2;
    public static final int AUDIO_PATH_HDMI = 3;
    public static final int AUDIO_PATH_OFF = 4;
    private static final String TAG = "GDFreqPlayback";
    private MediaPlayer mMediaPlayer;
    private Thread mThread = null;
    private float frequency = 100;
    private boolean play = false;
    boolean keyPressed = false;
    boolean mIsTablet = false;
    private SeekBar mSeekbarVolume;
    private SeekBar mSeekbarFrequency;
    private ImageButton mPlayPause;
    private TextView mFreText;
    /**
     * Pass and fail button states for the current tone; every tone toggle click resets both to
     * false, so the next verdict press starts from off.
     */
    boolean mToggle_Pass_btn = false;
    boolean mToggle_Fail_btn = false;
    /**
     * Per-tone confirmations set by the pass button; all three must be true to report PASS, and
     * they survive switching between tones.
     */
    boolean bIs100hz = false;
    boolean bIs200hz = false;
    boolean bIs300hz = false;
    private Button imgBtn_pass, imgBtn_fail;
    private AudioManager mAudioManager;
    private ToggleButton m100Hz, m200Hz, m300Hz;
    /**
     * Count how many times each tone has been started from its toggle.
     */
    private int oneHundreadHz = 0;
    private int twoHundreadsHz = 0;
    private int threeHundreadsHz = 0;
    private String mResult_100hz;
    private String mResult_200hz;
    private String mResult_300hz;
    /**
     * Route names sent in the factory_test_route parameter, indexed by the AUDIO_PATH_ constants;
     * an index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    private final String[] AUDIO_PATH = {"spk", "rcv", "ear", "hdmi", "off"};
    int progressValue;
    boolean isMenu = false;
    /**
     * Raw resource of the tone last started, or 0 before any tone is chosen, in which case the
     * verdict buttons only show a toast. Turning a toggle off does not reset it, so pass then
     * applies to the tone last played.
     */
    int resID = 0;
    /**
     * Set once a result is reported so later button presses do not report a second one.
     */
    private boolean isSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has handled creation itself, this screen is not built.
        if (this.handleOnCreate()) {
            return;
        }

        this.isSent = false;

        this.setContentView(R.layout.sound_frequency);
        // Units listed as excepted report NA and close without showing the test.
        if (isExceptedTest(getDiagCode())) {
            doNA();
            finish();
            return;
        }
        setTitleDescriptionText(getResources().getString(R.string.IDS_SOUND_SUB_FRQ_PLAYBACK), this.getResources().getString(R.string.IDS_SOUND_SUB_FRQ_PLAYBACK_GUIDE));
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        if (DeviceInfoManager.mTablet) {
            mIsTablet = true;
        }

        // A tablet with no speaker cannot play the tones, so the unit reports NS and closes.
        if (mIsTablet && Common.isNoSpeakerModel()) {
            doNS();
            finish();
            return;
        }


        imgBtn_pass = (Button) findViewById(R.id.imageBtn2);
        imgBtn_pass.setOnClickListener(ButtonHandlerPass);
        imgBtn_fail = (Button) findViewById(R.id.ImageBtn01);
        imgBtn_fail.setOnClickListener(ButtonHandlerFail);

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        m100Hz = (ToggleButton) findViewById(R.id.freq_100);
        m200Hz = (ToggleButton) findViewById(R.id.freq_200);
        m300Hz = (ToggleButton) findViewById(R.id.freq_300);

        // Stopping first releases any running player and turns the route off before a new tone
        // starts; the other two toggles are then set unchecked unless resID matches their view id.
        m100Hz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "m100Hz_click_mToggle_Pass_btn : " + mToggle_Pass_btn + " mToggle_Fail_btn : " + mToggle_Fail_btn);
                stopMedia();
                m200Hz.setChecked((resID == R.id.freq_200) ? m200Hz.isChecked() : false);
                m300Hz.setChecked((resID == R.id.freq_300) ? m300Hz.isChecked() : false);

                // The pass image shows active when this tone was already confirmed, so returning
                // to it shows its earlier verdict; the fail image is always shown inactive.
                if (!bIs100hz) {
                    imgBtn_pass.setBackgroundResource(R.drawable.pass_inactive_emt);
                    imgBtn_fail.setBackgroundResource(R.drawable.fail_inactive_emt);
                } else {
                    imgBtn_pass.setBackgroundResource(R.drawable.pass_emt);
                    imgBtn_fail.setBackgroundResource(R.drawable.fail_inactive_emt);
                }

                // Example: after confirming one tone and switching, the first pass press on the
                // new tone flips mToggle_Pass_btn from false to true and confirms it.
                mToggle_Pass_btn = false;
                mToggle_Fail_btn = false;

                // The click has already flipped the toggle, so checked means it was just turned
                // on; resID is set before startMedia so the verdict buttons apply to this tone.
                if (m100Hz.isChecked()) {
                    resID = R.raw.lf_100hz;

                    startMedia(resID);
                    oneHundreadHz++;
                } else {
                    stopMedia();
                }
            }
        });

        // Same steps as the 100 Hz handler, for the 200 Hz tone.
        m200Hz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "m200Hz_click_mToggle_Pass_btn : " + mToggle_Pass_btn + " mToggle_Fail_btn : " + mToggle_Fail_btn);
                stopMedia();
                m100Hz.setChecked((resID == R.id.freq_100) ? m100Hz.isChecked() : false);
                m300Hz.setChecked((resID == R.id.freq_300) ? m300Hz.isChecked() : false);
                if (!bIs200hz) {
                    imgBtn_pass.setBackgroundResource(R.drawable.pass_inactive_emt);
                    imgBtn_fail.setBackgroundResource(R.drawable.fail_inactive_emt);
                } else {
                    imgBtn_pass.setBackgroundResource(R.drawable.pass_emt);
                    imgBtn_fail.setBackgroundResource(R.drawable.fail_inactive_emt);
                }

                mToggle_Pass_btn = false;
                mToggle_Fail_btn = false;

                if (m200Hz.isChecked()) {
                    resID = R.raw.lf_200hz;

                    startMedia(resID);
                    twoHundreadsHz++;
                } else {
                    stopMedia();
                }
            }
        });

        // Same steps as the 100 Hz handler, for the 300 Hz tone.
        m300Hz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "m300Hz_click_mToggle_Pass_btn : " + mToggle_Pass_btn + " mToggle_Fail_btn : " + mToggle_Fail_btn);
                stopMedia();
                m100Hz.setChecked((resID == R.id.freq_100) ? m100Hz.isChecked() : false);
                m200Hz.setChecked((resID == R.id.freq_200) ? m200Hz.isChecked() : false);
                if (!bIs300hz) {
                    imgBtn_pass.setBackgroundResource(R.drawable.pass_inactive_emt);
                    imgBtn_fail.setBackgroundResource(R.drawable.fail_inactive_emt);
                } else {
                    imgBtn_pass.setBackgroundResource(R.drawable.pass_emt);
                    imgBtn_fail.setBackgroundResource(R.drawable.fail_inactive_emt);
                }

                mToggle_Pass_btn = false;
                mToggle_Fail_btn = false;

                if (m300Hz.isChecked()) {
                    resID = R.raw.lf_300hz;

                    startMedia(resID);
                    threeHundreadsHz++;
                } else {
                    stopMedia();
                }
            }
        });
    }

    @Override
    protected Defines.DiagUnitAllowedScreenType onSetAllowedScreenType() {
        return Defines.DiagUnitAllowedScreenType.MAIN_SUB;
    }

    /**
     * Each press flips the pass state for the selected tone: on records that tone's flag, off
     * clears it. Example: with 100 Hz and 200 Hz confirmed, bIs300hz is still false, so nothing is
     * reported until the 300 Hz tone is played and confirmed.
     */
    View.OnClickListener ButtonHandlerPass = new View.OnClickListener() {
        public void onClick(View v) {
            if (resID == 0) {
                Toast.makeText(MobileDoctor_Manual_Sound_Frequency_Playback.this, R.string.select_no_item, Toast.LENGTH_SHORT).show();
            } else {
                mToggle_Pass_btn = !mToggle_Pass_btn;
                Log.i(TAG, "ButtonHandlerPass_mToggle_Pass_btn : " + mToggle_Pass_btn + " mToggle_Fail_btn : " + mToggle_Fail_btn);
                if (mToggle_Pass_btn) {
                    imgBtn_pass.setBackgroundResource(R.drawable.pass_emt);
                    if (resID == R.raw.lf_100hz) {
                        bIs100hz = true;
                    } else if (resID == R.raw.lf_200hz) {
                        bIs200hz = true;
                    } else if (resID == R.raw.lf_300hz) {
                        bIs300hz = true;
                    }

                    // The test passes only once every frequency has been confirmed
                    if (bIs100hz && bIs200hz && bIs300hz) {
                        // finish only schedules the close, so the result below is still reported
                        // in this call.
                        finish();
                        if (!isSent) {
                            setGdResult(Defines.ResultType.PASS);
                            Log.i(TAG, "[total count] pass");
                            isSent = true;
                        }
                    }
                } else {
                    imgBtn_pass.setBackgroundResource(R.drawable.pass_inactive_emt);
                    if (resID == R.raw.lf_100hz) {
                        bIs100hz = false;
                    } else if (resID == R.raw.lf_200hz) {
                        bIs200hz = false;
                    } else {
                        bIs300hz = false;
                    }
                }

                Log.i(TAG, "ButtonHandlerPass_bIs100hz : " + bIs100hz + " bIs200hz : " + bIs200hz + " bIs300hz : " + bIs300hz);
            }
        }
    };

    /**
     * One press on any selected tone finishes with FAIL; a second press before the activity closes
     * only resets the image, and isSent keeps FAIL from being sent twice.
     */
    View.OnClickListener ButtonHandlerFail = new View.OnClickListener() {
        public void onClick(View v) {
            if (resID == 0) {
                Toast.makeText(MobileDoctor_Manual_Sound_Frequency_Playback.this, R.string.select_no_item, Toast.LENGTH_SHORT).show();
            } else {
                mToggle_Fail_btn = !mToggle_Fail_btn;
                Log.i(TAG, "ButtonHandlerFail_mToggle_Pass_btn : " + mToggle_Fail_btn + " mToggle_Fail_btn : " + mToggle_Fail_btn);
                if (mToggle_Fail_btn) {
                    imgBtn_fail.setBackgroundResource(R.drawable.fail_emt);
                    imgBtn_pass.setBackgroundResource(R.drawable.pass_inactive_emt);

                    finish();
                    if (!isSent) {
                        setGdResult(Defines.ResultType.FAIL);
                        Log.i(TAG, "[total count] fail");
                        isSent = true;
                    }
                } else {
                    imgBtn_fail.setBackgroundResource(R.drawable.fail_inactive_emt);
                }
            }
        }
    };

    /**
     * Handles the shared pass, fail and skip buttons, each of which closes the activity and
     * reports its result once; any other id goes to the base class. A live mThread is interrupted
     * first.
     */
    @Override
    public void mOnClick(View v) {
        Log.i(TAG, "mOnClick_mToggle_Pass_btn : " + mToggle_Fail_btn + " mToggle_Fail_btn : " + mToggle_Fail_btn);
        if (this.mThread != null && this.mThread.isAlive()) {
            this.mThread.interrupt();
        }
        switch (v.getId()) {
            case R.id.btn_pass:
                this.finish();
                if (!isSent) {
                    setGdResult(Defines.ResultType.PASS);
                    Log.i(TAG, "[total count] pass");
                    isSent = true;
                }
                break;
            case R.id.btn_fail:
                this.finish();
                if (!isSent) {
                    setGdResult(Defines.ResultType.FAIL);
                    isSent = true;
                }
                break;
            case R.id.btn_skip:
                this.finish();
                if (!isSent) {
                    setGdResult(Defines.ResultType.USKIP);
                    isSent = true;
                }
                break;
            default:
                super.mOnClick(v);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.handleOnResume()) {
            return;
        }

        // Music volume is raised to its maximum on every resume so the tones play at full level;
        // flag 0 shows no volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

        // Tablets route to the speaker and other devices to the receiver, the same choice
        // startMedia makes.
        if (mIsTablet) {
            setAudioPath(AUDIO_PATH_SPK);
        } else {
            setAudioPath(AUDIO_PATH_RCV);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground stops the tone and switches the route off.
        stopMedia();
        if (mAudioManager != null) {
            mAudioManager.setParameters("factory_test_loopback=off;");
            Log.i(TAG, "factory_test_loopback.off");
        }
    }

    /**
     * Sets the route, releases any previous player so only one exists, then loops the raw tone
     * until stopMedia is called.
     */
    private void startMedia(int resid) {
        if (mIsTablet) {
            setAudioPath(AUDIO_PATH_SPK);
        } else {
            setAudioPath(AUDIO_PATH_RCV);
        }

        release();

        mMediaPlayer = MediaPlayer.create(this, resid);
        mMediaPlayer.setLooping(true);
        mAudioManager.setMode(AudioManager.MODE_NORMAL);
        mMediaPlayer.start();
    }

    /**
     * Stops and releases the player if one exists, waits 200 ms, then switches the route off; the
     * route is switched off even with no player, and an interrupt during the wait is ignored.
     */
    private void stopMedia() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            release();
        }

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        setAudioPath(AUDIO_PATH_OFF);
    }

    /**
     * Nulling the field is how startMedia and stopMedia tell whether a player exists.
     */
    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Example: path 1 sends factory_test_route=rcv to the audio system. Nothing is sent while
     * mAudioManager is still null.
     */
    public void setAudioPath(int path) {
        if (mAudioManager != null) {
            mAudioManager.setParameters("factory_test_route=" + AUDIO_PATH[path]);
            Log.i(TAG, "factory_test_route = " + AUDIO_PATH[path]);
        }
    }

    /**
     * Builds a result record with code AH, label Frequency and the result string, and passes it
     * with the unit's diag code to setResult.
     */
    private void setGdResult(Defines.ResultType result) {
        GdResultTxt resultTxt = new GdResultTxt("AH", "Frequency", Utils.getResultString(result));
        GdResultTxtBuilder builder = new GdResultTxtBuilder(this, Utils.getResultString(result), getDiagCode(), "", resultTxt);
        setResult(result, builder);
    }

    /**
     * Any diagnostic exception is reported as NA.
     */
    @Override
    public void handleGdException(GDBundle gdBundle) {
        this.setGdResult(Defines.ResultType.NA);
        return;
    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int n) {
        this.setGdResult(resultType);
        return;
    }

    /**
     * Reports NA without checking isSent, then marks the result as sent.
     */
    private void doNA() {
        this.setGdResult(Defines.ResultType.NA);
        Log.i(TAG, "[total count] NA");
        if (!this.isSent) {
            this.isSent = true;
        }
        return;
    }

    /**
     * Reports NS without checking isSent, then marks the result as sent.
     */
    private void doNS() {
        this.setGdResult(Defines.ResultType.NS);
        Log.i(TAG, "[total count] NS");
        if (!this.isSent) {
            this.isSent = true;
        }
        return;
    }

}
