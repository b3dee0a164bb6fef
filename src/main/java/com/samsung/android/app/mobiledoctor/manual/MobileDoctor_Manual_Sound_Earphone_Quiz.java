/*
 * Runs a manual earphone check as a listening quiz. Once a headset is plugged in, the speaker
 * button plays one of three looping clips at full music volume, picked at random, and the user
 * must tap the matching thunder, train or bird button. A broadcast receiver keeps the headset
 * state in a shared flag, and that flag gates both playback and the pass button. Each guess calls
 * stopTest, which stops the clip and resets the stored answer to zero. A correct guess passes, the
 * third wrong guess fails, and the pass, fail and skip buttons finish the screen directly.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.samsung.android.app.mobiledoctor.R;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBaseActivity;
import com.samsung.android.app.mobiledoctor.core.GDBundle;

import java.util.Random;

public class MobileDoctor_Manual_Sound_Earphone_Quiz extends MobileDoctorBaseActivity {
    private static final String TAG = "MobileDoctor_Manual_Sound_Earphone_Loopback";

    /**
     * Registered in onCreate for headset plug broadcasts and unregistered in onDestroy; it stays
     * null if onCreate returns early.
     */
    private MusicIntentReceiver myReceiver;
    private AudioManager mAudioManager;
    Button playButton;
    Button thunder_btn;
    Button train_btn;
    Button bird_btn;
    /**
     * Written only by the receiver and read by the play button and the pass button, so both act on
     * the last reported plug state.
     */
    private boolean isplugged = false;
    boolean isMenu = false;

    private boolean mIsPlayingSound = false;

    /* Quiz */
    public int randVal = 0;
    /**
     * Counts wrong guesses across rounds and is never reset by a correct play, so three misses in
     * total end the test.
     */
    public int wrongCnt = 0;

    private boolean soundplayed = false;

    /**
     * Holds the clip that is currently playing, or null; stopTest releases it and clears it, so at
     * most one player is alive at a time.
     */
    private MediaPlayer mMediaPlayer;
    private String mTotalResult;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class handles creation itself, no views or receiver are set up, which is
        // why onDestroy checks for null before cleanup.
        if (handleOnCreate()) {
            return;
        }

        setContentView(R.layout.sound_earjack_quiz);
        setTitleDescriptionText("", "");
        setResultPopupStyle(Defines.ResultPopupStyle.FAIL_SKIP);

        myReceiver = new MusicIntentReceiver();

        playButton = (Button) findViewById(R.id.play_btn);
        thunder_btn = (Button) findViewById(R.id.imageView2);
        bird_btn = (Button) findViewById(R.id.ImageView02);
        train_btn = (Button) findViewById(R.id.ImageView01);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (mIsPlayingSound) {
            stopTest();
            return;
        }

        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
        // state at once and isplugged is correct before any tap.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // The overload that takes flags exists from Android O, and it marks the receiver as
        // exported so the system broadcast reaches it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(myReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(myReceiver, filter);
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        thunder_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        thunder_btn.setBackgroundResource(R.drawable.thunder_active);
                        break;
                    // Thunder's answer is 2, the value for which startTest plays the thor clip.
                    // Any other value counts as wrong, including the 0 present before play is
                    // pressed or after stopTest.
                    case MotionEvent.ACTION_UP:
                        //show Result

                        if ((soundplayed = true) & randVal == 2) {
                            Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, R.string.pass, Toast.LENGTH_SHORT).show();
                            mTotalResult = "pass";
                            finish();
                            Log.i(TAG, "[total count] pass");
                        } else {
                            // stopTest zeroes randVal, so tapping the right button again after a
                            // miss is still wrong until play is pressed again and a new clip is
                            // chosen.
                            stopTest();
                            Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, "Wrong", Toast.LENGTH_SHORT).show();
                            wrongCnt++;
                            // The first two misses only show a toast; the third miss brings the
                            // count to 3 and fails the test through uWrong.
                            if (wrongCnt > 2) {
                                uWrong();
                            }

                        }
                        break;
                }
                // Returning false leaves the touch unconsumed, so the button's normal handling
                // still runs after this listener.
                return false;
            }
        });
        train_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        train_btn.setBackgroundResource(R.drawable.train_active);
                        break;
                    // Train's answer is 1, which is the train clip in startTest.
                    case MotionEvent.ACTION_UP:
                        //show Result

                        if ((soundplayed = true) & randVal == 1) {
                            Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, R.string.pass, Toast.LENGTH_SHORT).show();
                            mTotalResult = "pass";
                            finish();
                            Log.i(TAG, "[total count] pass");
                        } else {
                            stopTest();
                            Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, "Wrong", Toast.LENGTH_SHORT).show();
                            wrongCnt++;
                            if (wrongCnt > 2) {
                                uWrong();
                            }
                        }
                        break;
                }
                return false;
            }
        });
        bird_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        bird_btn.setBackgroundResource(R.drawable.bird_active);
                        break;
                    // Bird's answer is 3, the value that falls through to the bird clip in the
                    // else branch of startTest.
                    case MotionEvent.ACTION_UP:
                        //show Result

                        if ((soundplayed = true) & randVal == 3) {
                            Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, R.string.pass, Toast.LENGTH_SHORT).show();
                            mTotalResult = "pass";
                            finish();
                            Log.i(TAG, "[total count] pass");
                        } else {
                            stopTest();
                            Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, "Wrong", Toast.LENGTH_SHORT).show();
                            wrongCnt++;
                            if (wrongCnt > 2) {
                                uWrong();
                            }

                        }
                        break;
                }
                return false;
            }
        });

        playButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        break;

                    // The clip plays on release, not on press, and any earlier clip is released
                    // first so that the new player does not overlap it.
                    case MotionEvent.ACTION_UP:
                        stopTest();
                        if (isplugged) {
                            playButton.setBackgroundResource(R.drawable.spk_active);
                            Random rand = new Random();
                            // nextInt(3) returns 0, 1 or 2, so randVal is 1 to 3; for example, 2
                            // becomes 3 and selects the bird clip.
                            randVal = rand.nextInt(3) + 1;
                            Log.i(TAG, "randVal" + randVal);
                            startTest(randVal);
                        } else {
                            Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, "Headset is unplugged", Toast.LENGTH_SHORT).show();
                        }
                }
                return false;
            }
        });

    }

    /**
     * Ends the quiz as failed and records the same result and log line as the fail button.
     */
    private void uWrong() {
        Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, R.string.fail, Toast.LENGTH_SHORT).show();
        mTotalResult = "fail";
        finish();
        Log.i(TAG, "[total count] fail");
    }

    @Override
    protected void onDestroy() {
        if (myReceiver != null) {
            unregisterReceiver(myReceiver);
        }
        wrongCnt = 0;
        // stopTest sets the button images, so it runs only when onCreate got far enough to bind
        // the buttons.
        if (playButton != null) {
            stopTest();
        }
        super.onDestroy();
    }

    private class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(
                    Intent.ACTION_HEADSET_PLUG)) {
                // The extra is 1 for plugged and 0 for unplugged; if it is missing, -1 lands in
                // default and isplugged keeps its previous value.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.i(TAG, "Headset is unplugged");
                        isplugged = false;
                        break;
                    case 1:
                        Log.i(TAG, "Headset is plugged");
                        isplugged = true;
                        break;
                    default:
                        Log.i(TAG, "I have no idea what the headset state is");
                }
            }
        }
    }

    @Override
    public void handleGdException(GDBundle gdBundle) {

    }

    @Override
    protected void setGdResult(Defines.ResultType resultType, GDBundle gdBundle, int dialogId) {

    }

    /**
     * Pass is refused with an explanation while no headset is plugged in. Fail and skip finish the
     * screen regardless of the plug state, and other views go to the base handler.
     */
    @Override
    public void mOnClick(View v) {
        switch (v.getId()) {
            case R.id.btn_pass:

                if (isplugged) {
                    Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, R.string.pass, Toast.LENGTH_SHORT).show();
                    mTotalResult = "pass";
                    finish();
                    Log.i(TAG, "[total count] pass");
                } else {
                    Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, R.string.earjack_test_explain, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_fail:
                Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, R.string.fail, Toast.LENGTH_SHORT).show();
                mTotalResult = "fail";
                finish();
                Log.i(TAG, "[total count] fail");
                break;
            case R.id.btn_skip:
                Toast.makeText(MobileDoctor_Manual_Sound_Earphone_Quiz.this, R.string.skip, Toast.LENGTH_SHORT).show();
                mTotalResult = "skip";
                finish();
                Log.i(TAG, "[total count] Skip");
                break;
            default:
                super.mOnClick(v);
        }
    }

    /**
     * With no player it only zeroes randVal and resets all four images to inactive, which clears
     * any pressed highlight from the last guess.
     */
    private void stopTest() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mIsPlayingSound = false;
        }
        randVal = 0;
        playButton.setBackgroundResource(R.drawable.spk_inactive);
        thunder_btn.setBackgroundResource(R.drawable.thunder_inactive);
        train_btn.setBackgroundResource(R.drawable.train_inactive);
        bird_btn.setBackgroundResource(R.drawable.bird_inactive);
    }

    private void startTest(int rand) {
        int nMaxVolume = 0;
        int nTargetVolume = 0;

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        nMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Music volume is raised to its maximum before the clip is created, so the clip is at full
        // loudness in the earphones.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, nMaxVolume, 0);

        if (rand == 1) {
            mMediaPlayer = MediaPlayer.create(MobileDoctor_Manual_Sound_Earphone_Quiz.this, R.raw.train);
        } else if (rand == 2) {
            mMediaPlayer = MediaPlayer.create(MobileDoctor_Manual_Sound_Earphone_Quiz.this, R.raw.thor);
        } else {
            mMediaPlayer = MediaPlayer.create(MobileDoctor_Manual_Sound_Earphone_Quiz.this, R.raw.bird);
        }

        nMaxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Scaling by 100/100 keeps the full maximum; for a maximum of 15, 15*100/100 = 15.
        nTargetVolume = nMaxVolume * 100 / 100;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, nTargetVolume, 0);

        // Looping keeps the clip playing until the next guess, the next play or onDestroy calls
        // stopTest.
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();
        mIsPlayingSound = true;

        // Marks that a clip has been started in this session; it is not cleared again by stopTest.
        soundplayed = true;
    }
}
