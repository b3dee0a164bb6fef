/*
 * Reads a broad set of device settings (display, sound effects, call audio, notifications,
 * gestures, network, power) and reports them to the diagnostics host. startDiagnosis reports NA at
 * once when the unit's diag code is excluded. Otherwise it calls getSettingValue, which builds a
 * "KEY=value," text and sends a SETTING_OPT_INFO bundle, then calls getmTotalRestult, which scores
 * a subset of settings against fixed recommended values as pass, check or na. A host-notification
 * listener, registered at the start, maps named messages to setters that write one recommended
 * value on a new thread and then call getSettingValue again, so the host receives refreshed
 * values. Getters catch their own failures and return -1 (or -2) instead of throwing, and the
 * static mcallSoundType carries state from the quality-setting read to its write.
 */
package com.samsung.android.app.mobiledoctor.auto;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.DeviceInfoManager;
import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines.ResultType;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.DtGPSManager;
import com.samsung.android.app.mobiledoctor.utils.Support;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.samsung.android.compat.SemCompat;

@DiagnosticsUnitAnno(DiagCode="CD0",DiagType=DiagType.AUTO,Repair=false)
public class MobileDoctor_Auto_Setting extends MobileDoctorBase {
	/**
	 * Static, because the static helper methods further down log with it as well.
	 */
	private static String TAG ="MobileDoctor_Auto_Setting";
	
	/**
	 * Name of the telephony property that get5GpriorityMode reads for SIM slot 0 through
	 * SemCompat, passing the string "0" as the third argument; the reply is parsed as an int.
	 */
	private final String DEFAULT_NETWORK_MODE_PROPERTY_NAME = "ro.telephony.default_network";
	/**
	 * The ITEMKEY_ names are used both as keys in the comma-separated text and as keys in the
	 * SETTING_OPT_INFO bundle, so the same key names the same value on both channels.
	 */
	private static final String ITEMKEY_POWER_SAVEMODE = "POWER_SAVE_MODE";
	private static final String ITEMKEY_GPS = "GPS";
	private static final String ITEMKEY_BT = "BT";              
	private static final String ITEMKEY_WIFI = "WIFI";
	private static final String ITEMKEY_LOCATION_MODE = "LOCATION_MODE";
	private static final String ITEMKEY_WIFI_ADPS = "WIFI_ADPS";
	private static final String ITEMKEY_POOR_NETWORK_TEST_ENABLED ="POOR_NETWORK_TEST_ENABLED";
	private static final String ITEMKEY_SCREEN_MODE = "SCREEN_MODE";
	private static final String ITEMKEY_SCREEN_BRIGHTNESS_MODE = "SCREEN_BRIGHTNESS_MODE";
	private static final String ITEMKEY_SCREEN_OFF_TIMEOUT = "SCREEN_OFF_TIMEOUT";
	private static final String ITEMKEY_SCREEN_BRIGHTNESS = "SCREEN_BRIGHTNESS";
    private static final String ITEMKEY_INTELLIGENT_SLEEP_MODE = "INTELLIGENT_SLEEP_MODE";
    private static final String ITEMKEY_TOUCH_SENSITIVITY = "TOUCH_SENSITIVITY";
    private static final String ITEMKEY_CALL_VOLUME = "CALL_VOLUME";
    private static final String ITEMKEY_RINGER_MODE = "RINGER_MODE";
    private static final String ITEMKEY_HAPTIC_FEEDBACK_ENABLED = "HAPTIC_FEEDBACK_ENABLED";
    private static final String ITEMKEY_HD_VOICE ="HD_VOICE";
    private static final String ITEMKEY_QUALITY_SETTING ="QUALITY_SETTING";
    private static final String ITEMKEY_NOISE_REDUCTION ="NOISE_REDUCTION";
    private static final String ITEMKEY_DOLBY = "DOLBY_SETTING";
    private static final String ITEMKEY_EXTRAS = "EXTRAS";
    private static final String ITEMKEY_AUTOSYNC = "AUTOSYNC";
    private static final String ITEMKEY_MEDIA_VOLUMNE = "MEDIA_VOLUME";
    private static final String ITEMKEY_VIDEO_HDR = "VIDEO_HDR";
    private static final String ITEMKEY_LIFT_TO_WAKE = "LIFT_TO_WAKE";
    private static final String ITEMKEY_TAP_TO_WAKE = "TAP_TO_WAKE";
    private static final String ITEMKEY_UHQUPSCALER = "UHQUPSCALER";
    private static final String ITEMKEY_GAME_BOOST = "GAME_BOOST";
    private static final String ITEMKEY_LCDREFRESH_MODE = "LCDREFRESH_MODE";
    private static final String ITEMKEY_PROTECT_BATTERY = "PROTECT_BATTERY";
    private static final String ITEMKEY_DOLBY_GAMEPROFILE = "DOLBY_GAMEPROFILE";
    private static final String ITEMKEY_EQUALIZER_PRESET_INDEX = "EQUALIZER_PRESET_INDEX";
    private static final String ITEMKEY_TUBE_AMP_EFFECT = "TUBE_AMP_EFFECT";
    private static final String ITEMKEY_CONCERT_HALL_EFFECT = "CONCERT_HALL_EFFECT";
    private static final String ITEMKEY_SOUND_ALIVE_EFFECT = "SOUND_ALIVE_EFFECT";
    private static final String ITEMKEY_ADAPTSOUNDSTATUS = "ADAPT_SOUND_STATUS";
    private static final String ITEMKEY_SUGGESTACTION_REPLY = "SUGGEST_ACTION_REPLY";
    private static final String ITEMKEY_SWIPELEFT_OR_SNOOZE = "SWIPELEFT_OR_SNOOZE";
    private static final String ITEMKEY_APPICON_BADGES = "APPICON_BADGES";
    private static final String ITEMKEY_DONOTDISTURB = "DO_NOT_DISTURB";
    private static final String ITEMKEY_SMARTALERT = "SMART_ALERT";
    private static final String ITEMKEY_EASYMUTE = "EASYMUTE";
    private static final String ITEMKEY_TOUCHLED_TIMEOUT = "TOUCHLED_TIMEOUT";
    private static final String ITEMKEY_GOODLOCK_EDGETOUCH = "GOODLOCK_EDGETOUCH";
    private static final String ITEMKEY_DOBLE_TAP_TO_SLEEP = "DOUBLE_TAP_TO_SLEEP";
    private static final String ITEMKEY_FINGER_SENSOR_GESTURE = "FINGER_SENSOR_GESTURE";
    private static final String ITEMKEY_PALM_SWIPE_TO_CAPTURE = "PALM_SWIPE_TO_CAPTURE";
    private static final String ITEMKEY_DIRECT_CALL = "DIRECT_CALL";
    private static final String ITEMKEY_AOD = "AOD";
    private static final String ITEMKEY_WIFI_HOTSPOT = "WIFI_HOTSPOT";
    private static final String ITEMKEY_MOBILE_NETWORK_SETTING = "MOBILE_NETWORK_SETTING";
    private static final String ITEMKEY_SPEN_DIGITIZER = "SPEN_DIGITIZER";
    /**
     * These three audio keys are added after the bundle is built; of the three, only the
     * all-sound-off and master-balance values also go into the bundle.
     */
    private static final String ITEMKEY_AUDIO_ALL_SOUND_OFF ="ALL_SOUND_OFF";
    private static final String ITEMKEY_AUDIO_MASTER_BALANCE ="MASTER_BALANCE";
    private static final String ITEMKEY_AUDIO_SPEAK_BLANCE ="SPEAKER_BALANCE";
    /**
     * Refresh-rate mode codes; getmTotalRestult counts only REFRESH_RATE_MODE_NORMAL as
     * recommended, and getRefreshRateMode greps dumpsys output for the same name as a literal.
     */
    public static final int REFRESH_RATE_MODE_NORMAL = 0;
    public static final int REFRESH_RATE_MODE_ADAPTIVE = 1;
    public static final int REFRESH_RATE_MODE_ALWAYS = 2;
    public static final String REFRESH_RATE_MODE = "refresh_rate_mode";
    public static final String FLOATING_BATTERY_SUPPORT_LONGLIFE_FORCE_CUTOFF =
        "SEC_FLOATING_FEATURE_BATTERY_SUPPORT_LONGLIFE_FORCE_CUTOFF";
    /**
     * Provider queried by the sound-effect getters, which pass the wanted key as the single
     * projection column and read column 0 of the first row.
     */
    private static final String AUTHORITY = "com.sec.android.app.soundalive.compatibility.SAContentProvider";
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Holds the final "pass", "check" or "na" that startDiagnosis sends; getmTotalRestult declares
     * a local with the same name and does not touch this field.
     */
    private String mTotalResult;
    /**
     * Static and set by getQualitySetting and getQualitySetting2: 1 when voicecall_eq_list_value
     * is missing or negative and the Global fallback key is read, 2 otherwise. setQualitySetting
     * reads it to decide which key to write, so a read must run first. If no read has run, the
     * initial 1 selects the Global key.
     */
    private static int mcallSoundType = 1;
    private InputManager mInputManager;
    private DtGPSManager mGPSManager = null;

    /**
     * Filled lazily by isBluetoothOn and reused on later calls; it stays null on hardware without
     * an adapter.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Public and static, and reassigned on every isGPSOn call.
     */
    public static LocationManager mLocationManager = null;
	private WifiManager wifiManager;
	
    /**
     * Message codes compared against in handleSettings; they are plain non-final ints, so that
     * method tests them with an if-chain instead of a switch.
     */
    public static int SCREEN_BRIGHTNESS_MODE = 1;
    public static int SCREEN_OFF_TIMEOUT = 2;
    public static int SCREEN_BRIGHTNESS = 3;
    public static int INTELLIGENT_SLEEP_MODE = 4;
    public static int SEND_FINISHED = 5;
    public static int WIFI= 6;
    public static int POOR_NETWORK_TEST_ENABLED = 7;
    public static int BT = 8;
    public static int GPS = 9;
    public static int LOCATION_MODE = 10;
    public static int WIFI_ADPS = 11;
    public static int TOUCH_SENSITIVITY = 14;
    public static int CALL_VOLUME = 16;
    public static int HD_VOICE = 17;
    public static int QUALITY_SETTING = 18;
    public static int NOISE_REDUCTION = 19;
    public static int RINGER_MODE = 20;
    public static int HAPTIC_FEEDBACK_ENABLED = 21;

	/**
	 * Only the context is stored and the handler is ignored; every getter and setter reads
	 * mContext, so this must run before startDiagnosis.
	 */
	@Override
	public void Initialize(Context mContext, Handler handler) {
		this.mContext = mContext;
	}

	@Override
	public void startDiagnosis(GDBundle diagBundle) {
		Log.i(TAG,"startDiagnosis");
        // Registered before anything else, so host messages that arrive while the settings are
        // being read still reach the setters.
        setHostNotificationListener(mHostNotificationListener);  
		// This value is only logged; both branches below either replace it or leave it out of the
		// sent result.
		String IsSupport = Support.instance().GetStringById("UV");
		Log.i(TAG,"IsSupport = " + IsSupport);
		// The excluded case sends just the status with nothing after "&&", and it does not read
		// any setting.
		if(isExceptedTest(getDiagCode())){
			mTotalResult = "na";
			setGdResult(ResultType.NA);
			Log.i(TAG,"[total count] NA");
		    SendResult("DeviceSettings||" + mTotalResult + "&&");
		}
		else {
			// Besides returning the text, getSettingValue sends the SETTING_OPT_INFO bundle, so
			// the host gets the raw values before the verdict.
			IsSupport = getSettingValue();
			Log.i(TAG,"IsSupport = " + IsSupport);
	        // Scoring reads the settings again on its own instead of parsing the text just built.
	        mTotalResult = getmTotalRestult();
			if(mTotalResult == "pass"){
				setGdResult(ResultType.PASS);
				Log.i(TAG,"[total count] pass");
			}
			else if(mTotalResult == "na"){
				setGdResult(ResultType.NA);
				Log.i(TAG,"[total count] na");
			}
			else if(mTotalResult == "check"){
				// A "check" verdict is still reported as PASS, but the string "check" is what goes
				// into the result line, so the host can tell the two apart.
				setGdResult(ResultType.PASS);
				Log.i(TAG,"[total count] PASS");
			}
			else {
				// This fallback also clears the detail text, so only "DeviceSettings||na&&" is
				// sent.
				mTotalResult = "na";
				setGdResult(ResultType.NA);
				Log.i(TAG,"[total count] NA");
				IsSupport = "";
			}
            // Format is "DeviceSettings||<status>&&<details>", for example
            // "DeviceSettings||check&&SCREEN_OFF_TIMEOUT=60000,SCREEN_BRIGHTNESS_MODE=1,...".
            SendResult("DeviceSettings||" + mTotalResult + "&&" + IsSupport);
		}
	}

	/**
	 * Reads every reported setting in a fixed order, appending "KEY=value," for each, and in
	 * parallel fills a GDNotiBundle with most of the same values, then sends the bundle. Getters
	 * return -1 (or another marker) instead of throwing, so each key is present even when a read
	 * fails. It runs once from startDiagnosis and again after every setter started by the host
	 * listener.
	 */
	private String getSettingValue() {
		StringBuilder sb = new StringBuilder();
		long screenofftime;
		screenofftime = getScreenOffTimeOut();
        // Screen-off timeout in milliseconds; when the key is unset the getter returns 30000,
        // which is also the scored recommendation.
        sb.append(ITEMKEY_SCREEN_OFF_TIMEOUT).append("=").append(screenofftime).append(",");
        
        int BrightnessMode ;
        BrightnessMode = getScreenBrightnessMode();
        sb.append(ITEMKEY_SCREEN_BRIGHTNESS_MODE).append("=").append(BrightnessMode).append(",");
        
        int ScreenBrightness ;
        ScreenBrightness = getScreenBrightness();
        sb.append(ITEMKEY_SCREEN_BRIGHTNESS).append("=").append(ScreenBrightness).append(",");
        
        int IntellgentSleepMode;
        IntellgentSleepMode = getIntellgentSleepMode();
        sb.append(ITEMKEY_INTELLIGENT_SLEEP_MODE).append("=").append(IntellgentSleepMode).append(",");
        
        int TouchSensitivity;
        TouchSensitivity = getTouchSensitivity();
        sb.append(ITEMKEY_TOUCH_SENSITIVITY).append("=").append(TouchSensitivity).append(",");
        
        int Soundprofile;
        Soundprofile = getCallVolume();
        // This first getCallVolume result goes into the bundle. The text gets a second CALL_VOLUME
        // entry further down from another read, so the key appears twice in the string.
        sb.append(ITEMKEY_CALL_VOLUME).append("=").append(Soundprofile).append(",");
        
        int RingerMode;
        // The ringer mode and haptic-feedback values are appended to the text only and never put
        // in the bundle.
        RingerMode = getRingerMode();
        sb.append(ITEMKEY_RINGER_MODE).append("=").append(RingerMode).append(",");

        int HapticFeedBackEnabled;
        HapticFeedBackEnabled = getHapticFeedBackEnabled();
        sb.append(ITEMKEY_HAPTIC_FEEDBACK_ENABLED).append("=").append(HapticFeedBackEnabled).append(",");

        int CallVolume;
        CallVolume = getCallVolume();
        sb.append(ITEMKEY_CALL_VOLUME).append("=").append(CallVolume).append(",");

        int HDVoice;
        HDVoice = getHDVoice();
        sb.append(ITEMKEY_HD_VOICE).append("=").append(HDVoice).append(",");
        

        // Besides returning the value, getQualitySetting2 records in mcallSoundType which key
        // holds it, and a later setQualitySetting from the listener relies on that.
        int QSETTING = getQualitySetting2();
        sb.append(ITEMKEY_QUALITY_SETTING).append("=").append(QSETTING).append(",");
        
        int NoiseReduction;
        NoiseReduction = getNoiseReduction();
        sb.append(ITEMKEY_NOISE_REDUCTION).append("=").append(NoiseReduction).append(",");
        
        String Setting = getCommSettingValue();
        // getCommSettingValue returns WIFI, POOR_NETWORK_TEST_ENABLED, BT, GPS and LOCATION_MODE
        // with no trailing comma, so the separator is added here; these five reach the text only.
        sb.append(Setting).append(",");

        // One of the Mode codes: 0 optimized, 1 mid, 2 max, 3 high performance.
        int currentPowerMode = getCurrentPowerMode(mContext);
        sb.append(ITEMKEY_POWER_SAVEMODE).append("=").append(currentPowerMode).append(",");

        int DOLBY = getDolbyatmos(mContext);
        sb.append(ITEMKEY_DOLBY).append("=").append(DOLBY).append(",");

        boolean autoSync = getSyncAutomatically(mContext);
        // Appended as "true" or "false", unlike the 0/1 integers used for the other flags.
        sb.append(ITEMKEY_AUTOSYNC).append("=").append(autoSync).append(",");
        
        int mediaVolume;
        mediaVolume = getMediaVolume(mContext);
        sb.append(ITEMKEY_MEDIA_VOLUMNE).append("=").append(mediaVolume).append(",");
        
        int VIDEO_HDR;
        VIDEO_HDR = getHDR_EFFECT(mContext);
        sb.append(ITEMKEY_VIDEO_HDR).append("=").append(VIDEO_HDR).append(",");
        
        int LiftToWake;
        LiftToWake = getLiftToWake(mContext);
        sb.append(ITEMKEY_LIFT_TO_WAKE).append("=").append(LiftToWake).append(",");
        
        // The default of -1 marks panels without the double-tap feature bit. getDoubleTapToWake
        // returns 0 in that case, which would look the same as the feature being off.
        int TapToWake = -1;
        if (isSupportDoubleTapMenu()) {
            TapToWake = getDoubleTapToWake(mContext);
        }  
        sb.append(ITEMKEY_TAP_TO_WAKE).append("=").append(TapToWake).append(",");
        
        int UHQ_UpScaler;
        UHQ_UpScaler = getUHQ_UpScaler(mContext);
        sb.append(ITEMKEY_UHQUPSCALER).append("=").append(UHQ_UpScaler).append(",");

        String GameBoost;
        // A "flag|history" string such as "1|a b - ON\n", not a plain number.
        GameBoost= getGameBoostMode(mContext);
        sb.append(ITEMKEY_GAME_BOOST).append("=").append(GameBoost).append(",");

        int Mode;
        // -1 when the dumpsys output cannot be parsed.
        Mode = getRefreshRateMode(mContext);
        sb.append(ITEMKEY_LCDREFRESH_MODE).append("=").append(Mode).append(",");
        
        int DolbyGameProfile;
        DolbyGameProfile= getDolbyAtmosGameProfile(mContext);
        sb.append(ITEMKEY_DOLBY_GAMEPROFILE).append("=").append(DolbyGameProfile).append(",");

        int EqualizerPresetIndex;
        EqualizerPresetIndex= getEqualizerPresetIndex(mContext);
        sb.append(ITEMKEY_EQUALIZER_PRESET_INDEX).append("=").append(EqualizerPresetIndex).append(",");

        int TubeAmpEffect;
        TubeAmpEffect= getTubeAmpEffect(mContext);
        sb.append(ITEMKEY_TUBE_AMP_EFFECT).append("=").append(TubeAmpEffect).append(",");

        int ConcertHallEffect;
        ConcertHallEffect= getConcertHallEffect(mContext);
        sb.append(ITEMKEY_CONCERT_HALL_EFFECT).append("=").append(ConcertHallEffect).append(",");

        int SoundAliveEffect;
        SoundAliveEffect = getSoundAliveEffect(mContext);
        sb.append(ITEMKEY_SOUND_ALIVE_EFFECT).append("=").append(SoundAliveEffect).append(",");

        int AdaptSoundStatus;
        AdaptSoundStatus = getAdaptSoundStatus(mContext);
        sb.append(ITEMKEY_ADAPTSOUNDSTATUS).append("=").append(AdaptSoundStatus).append(",");

        int NotificationSnooze;
        NotificationSnooze = getNotification_snooze();
        // The notification getters below read without defaults or with fixed defaults; -1 means
        // the key was missing or the read failed.
        sb.append(ITEMKEY_SWIPELEFT_OR_SNOOZE).append("=").append(NotificationSnooze).append(",");

        int NotificationBadging;
        NotificationBadging = getNotification_badging();
        sb.append(ITEMKEY_APPICON_BADGES).append("=").append(NotificationBadging).append(",");
        
        int NotificationDoNotDisturb;
        NotificationDoNotDisturb = getNotification_donotdisturb();
        sb.append(ITEMKEY_DONOTDISTURB).append("=").append(NotificationDoNotDisturb).append(",");
        
        int NotificationSmartAlert;
        NotificationSmartAlert = getNotification_smartalert();
        sb.append(ITEMKEY_SMARTALERT).append("=").append(NotificationSmartAlert).append(",");
        
        int easyMute ;
        easyMute = getNotification_easyMute();
        sb.append(ITEMKEY_EASYMUTE).append("=").append(easyMute).append(",");
		
        int DoubleTapToSleep ;
        DoubleTapToSleep = getDoubleTapToSleep(mContext);
        sb.append(ITEMKEY_DOBLE_TAP_TO_SLEEP).append("=").append(DoubleTapToSleep).append(",");

        int DirectCall;
        DirectCall = getdirectcall();
        sb.append(ITEMKEY_DIRECT_CALL).append("=").append(DirectCall).append(",");
		
        int Finger_sensor_gesture ;
        Finger_sensor_gesture = getFinger_sensor_gesture();
        sb.append(ITEMKEY_FINGER_SENSOR_GESTURE).append("=").append(Finger_sensor_gesture).append(",");

        int PalmSwipeToCapture;
        PalmSwipeToCapture = getPalm_swipe_to_capture();
        sb.append(ITEMKEY_PALM_SWIPE_TO_CAPTURE).append("=").append(PalmSwipeToCapture).append(",");

        int AOD; 
        AOD = getAODEnableSettings(mContext);
        sb.append(ITEMKEY_AOD).append("=").append(AOD).append(",");

        int Hotspot;
        // 1 for hotspot on, 0 for off, -1 for any other state, older SDKs or reflection failure.
        Hotspot = getHotspot(mContext);
        sb.append(ITEMKEY_WIFI_HOTSPOT).append("=").append(Hotspot).append(",");

        int priority5GEnable;
        // A network mode number only when the SIM-1 conditions in get5GpriorityMode hold; -1 when
        // they do not, and -2 when reading or parsing fails.
        priority5GEnable = get5GpriorityMode() ;
        sb.append(ITEMKEY_MOBILE_NETWORK_SETTING).append("=").append(priority5GEnable).append(",");

        int SpenDigitizer;
        SpenDigitizer = getSpenDigitizer(mContext);
        sb.append(ITEMKEY_SPEN_DIGITIZER).append("=").append(SpenDigitizer).append(",");

        // The bundle repeats most text values as strings but leaves out ringer mode, haptic
        // feedback and the five values from getCommSettingValue, and adds SDK_VER, which the text
        // does not carry.
        GDNotiBundle bundle = new GDNotiBundle("SETTING_OPT_INFO")
        		.putString(ITEMKEY_SCREEN_OFF_TIMEOUT, String.valueOf(screenofftime))
        		.putString(ITEMKEY_SCREEN_BRIGHTNESS_MODE, String.valueOf(BrightnessMode))
        		.putString(ITEMKEY_SCREEN_BRIGHTNESS, String.valueOf(ScreenBrightness))
        		.putString(ITEMKEY_INTELLIGENT_SLEEP_MODE, String.valueOf(IntellgentSleepMode))
        		.putString(ITEMKEY_TOUCH_SENSITIVITY, String.valueOf(TouchSensitivity))
        		.putString(ITEMKEY_POWER_SAVEMODE, String.valueOf(currentPowerMode))
                .putString(ITEMKEY_DOLBY, String.valueOf(DOLBY))
                .putString(ITEMKEY_VIDEO_HDR, String.valueOf(VIDEO_HDR))
                .putString(ITEMKEY_AUTOSYNC, String.valueOf(autoSync))
                .putString(ITEMKEY_MEDIA_VOLUMNE, String.valueOf(mediaVolume))
                .putString(ITEMKEY_LIFT_TO_WAKE, String.valueOf(LiftToWake))
                .putString(ITEMKEY_TAP_TO_WAKE, String.valueOf(TapToWake))
                .putString(ITEMKEY_UHQUPSCALER, String.valueOf(UHQ_UpScaler))
                .putString(ITEMKEY_GAME_BOOST, String.valueOf(GameBoost))
                .putString(ITEMKEY_LCDREFRESH_MODE, String.valueOf(Mode))
                .putString(ITEMKEY_DOLBY_GAMEPROFILE, String.valueOf(DolbyGameProfile))
                .putString(ITEMKEY_EQUALIZER_PRESET_INDEX, String.valueOf(EqualizerPresetIndex))
                .putString(ITEMKEY_TUBE_AMP_EFFECT, String.valueOf(TubeAmpEffect))
                .putString(ITEMKEY_CONCERT_HALL_EFFECT, String.valueOf(ConcertHallEffect))
                .putString(ITEMKEY_SOUND_ALIVE_EFFECT, String.valueOf(SoundAliveEffect))
                .putString(ITEMKEY_ADAPTSOUNDSTATUS, String.valueOf(AdaptSoundStatus))
                .putString(ITEMKEY_SWIPELEFT_OR_SNOOZE, String.valueOf(NotificationSnooze))
                .putString(ITEMKEY_APPICON_BADGES, String.valueOf(NotificationBadging))
                .putString(ITEMKEY_DONOTDISTURB, String.valueOf(NotificationDoNotDisturb))
                .putString(ITEMKEY_SMARTALERT, String.valueOf(NotificationSmartAlert))
                .putString(ITEMKEY_EASYMUTE, String.valueOf(easyMute))
                .putString(ITEMKEY_DOBLE_TAP_TO_SLEEP, String.valueOf(DoubleTapToSleep))
                .putString(ITEMKEY_DIRECT_CALL, String.valueOf(DirectCall))
                .putString(ITEMKEY_FINGER_SENSOR_GESTURE, String.valueOf(Finger_sensor_gesture))
                .putString(ITEMKEY_PALM_SWIPE_TO_CAPTURE, String.valueOf(PalmSwipeToCapture))
                .putString(ITEMKEY_HD_VOICE, String.valueOf(HDVoice))
                .putString(ITEMKEY_QUALITY_SETTING, String.valueOf(QSETTING))
                .putString(ITEMKEY_NOISE_REDUCTION, String.valueOf(NoiseReduction))
                .putString(ITEMKEY_CALL_VOLUME, String.valueOf(Soundprofile))
                .putString(ITEMKEY_AOD, String.valueOf(AOD))
                .putString(ITEMKEY_WIFI_HOTSPOT, String.valueOf(Hotspot))
                .putString(ITEMKEY_MOBILE_NETWORK_SETTING, String.valueOf(priority5GEnable))
                .putString(ITEMKEY_SPEN_DIGITIZER, String.valueOf(SpenDigitizer))
                .putString("SDK_VER", String.valueOf(Build.VERSION.SDK_INT));
        int AllSoundOff;
        AllSoundOff = getAllSoundOff(mContext);
        sb.append(ITEMKEY_AUDIO_ALL_SOUND_OFF).append("=").append(AllSoundOff).append(",");
        // Added after construction because GDNotiBundle.putString returns the bundle for chaining,
        // so the same instance is extended here.
        bundle.putString(ITEMKEY_AUDIO_ALL_SOUND_OFF, String.valueOf(AllSoundOff));

        int MasterBalance;
        MasterBalance = getMasterBalance(mContext);
        sb.append(ITEMKEY_AUDIO_MASTER_BALANCE).append("=").append(MasterBalance).append(",");
        bundle.putString(ITEMKEY_AUDIO_MASTER_BALANCE, String.valueOf(MasterBalance));

        int SpeakerBalance;
        SpeakerBalance = getSpeakerBalance(mContext);
        // Speaker balance goes into the text only; no bundle entry is made for it.
        sb.append(ITEMKEY_AUDIO_SPEAK_BLANCE).append("=").append(SpeakerBalance).append(",");

        int GoodLock_EdgeTouch;
        GoodLock_EdgeTouch = getGoodLock_EdgeTouch(mContext);
		// The last item has no trailing comma, so the finished text ends with a value rather than
		// a separator.
		sb.append(ITEMKEY_GOODLOCK_EDGETOUCH).append("=").append(GoodLock_EdgeTouch);

        bundle.putString(ITEMKEY_GOODLOCK_EDGETOUCH, String.valueOf(GoodLock_EdgeTouch));
        // Sent on every call, including each refresh triggered by a listener message, so the host
        // can receive several SETTING_OPT_INFO bundles in one session.
        sendDiagMessage(bundle);
	    Log.i(TAG,"SDK_VER Result = " + Build.VERSION.SDK_INT);
	    Log.i(TAG,"Setting Result = " + QSETTING);
		return sb.toString();
	}
    
    public boolean isWifiOn() {
        // The manager is fetched again on each call and stored in the field.
        wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }
    
    // Builds one digit per checked setting ("1" = recommended value); any "0" means "check".
    private String getmTotalRestult(){
        String tmp;
        String mTotalResult;
        try{
            long screenofftime;
            tmp = "";
            screenofftime = getScreenOffTimeOut();
            // 30000 ms, that is 30 seconds, is the only timeout scored as recommended.
            tmp += (screenofftime==30000L) ? 1:0;
            
            // The long variable is reused for int results; widening keeps the comparisons exact.
            screenofftime = getScreenBrightnessMode();
            tmp += ((screenofftime==1) ? 1:0);
            
            screenofftime = getIntellgentSleepMode();
            tmp += ((screenofftime==0) ? 1:0);
            
            int pScreenMode;
            pScreenMode = getCurrentPowerMode(mContext);
            // Recommended means Mode.OPTIMIZED: neither power saving nor high-performance mode is
            // active.
            tmp += ((pScreenMode==Mode.OPTIMIZED) ? 1:0);
            int DOLBY;
            DOLBY = getDolbyatmos(mContext);
            tmp += ((DOLBY==0) ? 1:0);
            boolean autoSync = getSyncAutomatically(mContext);
            // Inverted compared with the others: master auto-sync on adds 0, and off adds 1.
            tmp += (autoSync ? 0:1);
            int hdr_effect;
            hdr_effect = getHDR_EFFECT(mContext);
            tmp += ((hdr_effect==0) ? 1:0);
            
            int liftToWake;
            liftToWake = getLiftToWake(mContext);
            tmp += ((liftToWake==0) ? 1:0);
            
            if (isSupportDoubleTapMenu()) {
                int doubleTapToWake;
                doubleTapToWake = getDoubleTapToWake(mContext);
                tmp += ((doubleTapToWake==0) ? 1:0);
            } else tmp += "-1";
            
            int DolbyGameProfile;
            DolbyGameProfile= getDolbyAtmosGameProfile(mContext);
            tmp += ((DolbyGameProfile==0) ? 1:0);
            
            int EqualizerPresetIndex;
            EqualizerPresetIndex= getEqualizerPresetIndex(mContext);
            tmp += ((EqualizerPresetIndex==0) ? 1:0);
            
            int TubeAmpEffect;
            TubeAmpEffect= getTubeAmpEffect(mContext);
            tmp += ((TubeAmpEffect==0) ? 1:0);
            
            int ConcertHallEffect;
            ConcertHallEffect= getConcertHallEffect(mContext);
            tmp += ((ConcertHallEffect==0) ? 1:0);
            
            int SoundAliveEffect;
            SoundAliveEffect= getSoundAliveEffect(mContext);
            tmp += ((SoundAliveEffect==0) ? 1:0);
            
            int AdaptSoundStatus; 
            AdaptSoundStatus = getAdaptSoundStatus(mContext);
            tmp += ((AdaptSoundStatus==0) ? 1:0);

            int GameBoost;
            // Read straight from the setting because getGameBoostMode returns a "flag|history"
            // string that cannot be compared as a number.
            GameBoost = Settings.Secure.getInt(mContext.getContentResolver(),"allow_more_heat_value", 0);
            Log.i(TAG,"Setting GameBoost = " + GameBoost);
            tmp += ((GameBoost== 0) ? 1:0);
            
            int Mode;
            Mode = getRefreshRateMode(mContext);
            // Only NORMAL (0) passes; the -1 from a failed dumpsys parse adds a 0.
            tmp += ((Mode== REFRESH_RATE_MODE_NORMAL) ? 1:0);

            int AllSoundOff;
            AllSoundOff = getAllSoundOff(mContext);
            tmp += ((AllSoundOff== 0) ? 1:0);

            int MasterBalance;
            MasterBalance = getMasterBalance(mContext);
            // Balance values are float settings scaled by 100 and truncated, so only a stored
            // magnitude below 0.01 passes. A missing key gives -1 and adds a 0.
            tmp += ((MasterBalance== 0) ? 1:0);

            int SpeakerBalance;
            SpeakerBalance = getSpeakerBalance(mContext);
            tmp += ((SpeakerBalance== 0) ? 1:0);
            
            // Each scored check adds one character, and the only multi-character token is "-1", so
            // contains("0") is true exactly when some check failed.
            if (tmp.contains("0")) {
                mTotalResult = "check";
                Log.i(TAG,"Setting Result = " + tmp);
            } else {
                mTotalResult = "pass";
            }
        } catch (Exception e) {
            e.printStackTrace();
            mTotalResult = "na";
        }
        return mTotalResult;
    }
    
    public boolean isBluetoothOn() {
        // Cached after the first lookup; a null adapter, as on hardware without Bluetooth, reports
        // false.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter != null ? mBluetoothAdapter.isEnabled() : false;
    }
    
    public boolean isGPSOn() {
        // Reassigns the shared static manager on each call and asks only whether the GPS provider
        // is enabled.
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSOn = mLocationManager
            .isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isGPSOn;
    }
    
    /**
     * Produces for example "WIFI=1,POOR_NETWORK_TEST_ENABLED=-1,BT=0,GPS=1,LOCATION_MODE=3"; there
     * is no trailing comma, and getSettingValue adds the next separator.
     */
    private String getCommSettingValue() {
        StringBuilder sb = new StringBuilder();
        
        // WiFi
        sb.append(ITEMKEY_WIFI).append("=").append((isWifiOn() ? 1 : 0)).append(",");
        
        // Poor network notification
        int val = getPoorNetworkTestEnabled();
        sb.append(ITEMKEY_POOR_NETWORK_TEST_ENABLED).append("=").append(val).append(",");
        
        // Bluetooth
        sb.append(ITEMKEY_BT).append("=").append((isBluetoothOn() ? 1 : 0)).append(",");
        
        // GPS
        sb.append(ITEMKEY_GPS).append("=").append((isGPSOn() ? 1 : 0));
        int LocationMode;
        LocationMode = getLocationMode();
        sb.append(",");
        // Location mode
        sb.append(ITEMKEY_LOCATION_MODE).append("=").append(LocationMode);
        
        return sb.toString();
    }
    
    private int getPoorNetworkTestEnabled() {
    	int val = -1;
        try {
            // -1 when the key is absent; unlike the getters below, it never reaches the catch for
            // a missing key.
            val = Settings.Global.getInt(mContext.getContentResolver(),"wifi_watchdog_poor_network_test_enabled",-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private int getLocationMode() {
    	int val = -1;
        try {
            // -1 when the key is absent; otherwise the platform's LOCATION_MODE_* integer.
            val = Settings.Secure.getInt(mContext.getContentResolver(),"location_mode",-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private int getHDVoice() {
    	int val = -1;
        try {
            // Settings getInt without a default throws SettingNotFoundException for an absent key;
            // the catch then leaves -1.
            val = Settings.System.getInt(mContext.getContentResolver(),"voicecall_type");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    /**
     * voicecall_eq_list_value is read first, and its -1 default sends the code to the Global
     * fallback key, recording mcallSoundType as 1. A non-negative value keeps the System key and
     * records 2. The same logic, apart from the log text, is in getQualitySetting2.
     */
    private int getQualitySetting() {
        int QualitySetting = -1;
        try {
            QualitySetting = Settings.System.getInt(mContext.getContentResolver(),"voicecall_eq_list_value",-1);
			Log.i(TAG,"voicecall_eq_list_value" + QualitySetting);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (QualitySetting<0) {
                QualitySetting = Settings.Global.getInt(mContext.getContentResolver(),"personalise_call_sound_soft",-1);
                Log.i(TAG,"personalise_call_sound_soft" + QualitySetting);
                mcallSoundType = 1;
            } else {
                    mcallSoundType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return QualitySetting;
    }

    private int getNoiseReduction() {
    	int val = -1;
        try {
            // No default, so an absent key throws and the catch returns -1.
            val = Settings.System.getInt(mContext.getContentResolver(),"call_noise_reduction");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private int getHapticFeedBackEnabled() {
    	int val = -1;
        try {
            // No default, so an absent key returns -1 through the catch.
            val = Settings.System.getInt(mContext.getContentResolver(),"haptic_feedback_enabled");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    private int getCallVolume() {
        int volume = -1;
        try{
            AudioManager zAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        	// A stream index on the device's own scale, not a percentage; the maximum is only
        	// logged for reference.
        	volume = zAudioMgr.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        	Log.i(TAG,"voice volume="+volume+"/ max = "+zAudioMgr.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return volume;
    }
    
    private int getRingerMode(){
    	int val = -1;
        try{
            AudioManager zAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // One of the AudioManager RINGER_MODE_* values (0 silent, 1 vibrate, 2 normal), or -1
            // if the service call fails.
            val = zAudioMgr.getRingerMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private int getTouchSensitivity(){
        int val = -1;
        try {
            // -1 when absent; setTouchSensitivity writes 0.
            val = Settings.System.getInt(mContext.getContentResolver(),"auto_adjust_touch",-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private int getScreenBrightnessMode() {
    	int val = -1;
        try {
            // An absent key reads as 0, so -1 appears only when the read throws; getmTotalRestult
            // counts only 1 as recommended.
            val = Settings.System.getInt(mContext.getContentResolver(),"screen_brightness_mode",0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private int getScreenBrightness() {
        int val = -1;
        try {
            // Raw stored brightness value, 0 when absent; it is reported but not scored.
            val = Settings.System.getInt(mContext.getContentResolver(),"screen_brightness",0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private long getScreenOffTimeOut() {
        long val = -1;
        try {
            // An unset key yields 30000, which getmTotalRestult scores as recommended.
            val = Settings.System.getLong(mContext.getContentResolver(),"screen_off_timeout",30000L);
             Log.i(TAG, "getScreenOffTimeOut = "+val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private int getIntellgentSleepMode() {
        int val = -1;
        try {
            // An absent key gives -1, which fails the "== 0" recommendation.
            val = Settings.System.getInt(mContext.getContentResolver(), "intelligent_sleep_mode", -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private int getNotification_snooze() {
        int val = -1;
        try {
            // No default, so a missing key yields -1 through the catch; the same holds for the
            // badging read below.
            val = Settings.Secure.getInt(mContext.getContentResolver(), "show_notification_snooze");
            Log.i(TAG,"getNotification_snooze = "+val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private int getNotification_badging() {
        int val = -1;
        try {
            val = Settings.Secure.getInt(mContext.getContentResolver(), "notification_badging");
            Log.i(TAG,"getNotification_badging = "+val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private int getNotification_donotdisturb() {
        int val = -1;
        try {
            // Defaults to 0 when zen_mode is absent.
            val = Settings.Global.getInt(mContext.getContentResolver(), "zen_mode", 0);
            Log.i(TAG,"getNotification_donotdisturb = "+val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    private int getNotification_smartalert() {
        int val = -1;
        try {
            // Read for the current user, with a default of 1 when unset; the per-user gesture
            // readers below default to 0.
            val = Settings.System.getIntForUser(mContext.getContentResolver(), "motion_pick_up", 1,
                UserHandle.USER_CURRENT);
            Log.i(TAG,"getNotification_smartalert = "+val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    private int getdirectcall() {
        int val = -1;
        try {
            val = Settings.System.getIntForUser(mContext.getContentResolver(), "motion_pick_up_to_call_out", 0, UserHandle.USER_CURRENT);
            Log.i(TAG,"getNotification_directcall = "+val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    private int getFinger_sensor_gesture() {
        int val = -1;
        try {
            val = Settings.System.getIntForUser(mContext.getContentResolver(), "fingerprint_gesture_quick", 0, UserHandle.USER_CURRENT);
            Log.i(TAG,"getNotification_Finger_sensor_gesture = "+val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    private int getPalm_swipe_to_capture() {
        int val = -1;
        try {
            val = Settings.System.getIntForUser(mContext.getContentResolver(), "surface_palm_swipe", 0, UserHandle.USER_CURRENT);
            // The log label repeats the finger-gesture text, but the key read here is
            // surface_palm_swipe.
            Log.i(TAG,"getNotification_Finger_sensor_gesture = "+val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    private int getNotification_easyMute() {
        int val = -1;
        try {
            val = Settings.System.getIntForUser(mContext.getContentResolver(), "motion_overturn", 0, UserHandle.USER_CURRENT);
            Log.i(TAG,"getNotification_easyMute = "+val);
        } catch (Exception e) {
            e.printStackTrace();
            // Resetting to -1 here matches the initial value; a failed read always reports -1.
            val = -1;
        }
        return val;
    }
    
    /**
     * Only the presence of the Secure string is reported, not its content: a non-null value gives
     * 1 and null gives 0. Errors as well as exceptions are caught and reported as -1.
     */
    private static int getGoodLock_EdgeTouch(Context context) {
        int val = -1;
        try {
            String string = Settings.Secure.getString(context.getContentResolver(), "setting_tsp_threshold");
            Log.i(TAG,"getGoodLock_EdgeTouch = "+string);
            if (string != null) {
                val = 1;
            } else val = 0;
        } catch (Exception e) {
            e.printStackTrace();
            val = -1;
        } catch (Error e) {
            e.printStackTrace();
            val = -1;
        }
        return val;
    }

    /**
     * Takes the subscription id of SIM slot 0 and the default network mode property. Only when
     * that property exceeds 22 and a subscription is active does it read the per-subscription key,
     * for example "preferred_network_mode" + 3 gives "preferred_network_mode3", falling back to
     * the default mode. Otherwise it returns -1, and -2 when parsing or a call throws.
     */
    private int get5GpriorityMode() {
        try {
            int subId = getSubscriptionId( 0);
            // Integer.parseInt throws on a non-numeric property value, which the catch turns into
            // -2.
            int defaultNetworkType = Integer.parseInt(SemCompat.semGetTelephonyProperty(
                0, DEFAULT_NETWORK_MODE_PROPERTY_NAME, String.valueOf(0)));
            int networkType = -1;
            if(defaultNetworkType > 22 && subId != -1) {
                Log.i(TAG, "get5GpriorityMode defaultNetworkType = "+defaultNetworkType);
                String preferredNetworkMode = "preferred_network_mode";
                preferredNetworkMode = preferredNetworkMode + subId;
                networkType = Settings.Global.getInt(mContext.getContentResolver(),preferredNetworkMode,defaultNetworkType);

                Log.i(TAG, "get5GpriorityMode networkType = "+networkType);
                return networkType;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }catch (Error e) {
            e.printStackTrace();
            return -2;
        }
    	return -1;
    }
    
    /**
     * Maps a SIM slot index to its active subscription id. It returns -1 when the SDK is below 22,
     * no subscription is active in that slot, or a lookup fails.
     */
    private int getSubscriptionId(int subIdx){
    	int subId = -1;
    	Log.i(TAG, "getSubscriptionId start 1");
    	try {
    		if(Build.VERSION.SDK_INT >= 22 )
    		{
            	Log.i(TAG, "getSubscriptionId start");
            	SubscriptionManager mSubscriptionManager = SubscriptionManager.from(mContext);
                if ( mSubscriptionManager != null ) {
                    SubscriptionInfo subInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(subIdx);
                    if(subInfo != null){
                        Log.i(TAG, "subInfo.getSubscriptionId() = " + subInfo.getSubscriptionId());
                        subId = subInfo.getSubscriptionId();
                    } else return -1;
    			}
    		}
    	} catch (Exception e) {
            e.printStackTrace();
        }catch (Error e) {
            e.printStackTrace();
        }
    	return subId;
    }
    
    /**
     * Precedence is ultra power saving, then low power, then high performance, else optimized.
     * Both reads lack defaults, so if "low_power" is absent the exception skips the later checks
     * and OPTIMIZED is returned.
     */
    private int getCurrentPowerMode(Context context) {
        int curPowerMode = Mode.OPTIMIZED;
        boolean lowPowerMode=false;
        boolean ultraPowerMode=false;
        try{
        	lowPowerMode=Settings.Global.getInt(context.getContentResolver(),"low_power")==1;
            Log.i(TAG,"lowPowerMode = "+lowPowerMode);
        	ultraPowerMode=Settings.System.getInt(context.getContentResolver(),"ultra_powersaving_mode")==1;
            Log.i(TAG,"ultraPowerMode = "+ultraPowerMode);
            if(ultraPowerMode) curPowerMode=Mode.MAX;
            else if(lowPowerMode) curPowerMode=Mode.MID;
            else if(isHighPerformanceEnabled(context)) curPowerMode = Mode.HIGH_PERFORMANCE;
            
            Log.i(TAG,"getCurrentPowerMode = "+curPowerMode);
        } catch (Exception e) {
            e.printStackTrace();
        	Log.i(TAG,"Exception = "+e);
        }
        return curPowerMode;
    }
    
    private static boolean isHighPerformanceEnabled(Context context) {
        return getPerformanceMode(context) == Mode.HIGH_PERFORMANCE;
    }
    
    /**
     * The key name is read exactly as spelled; -1 when absent, which never equals
     * HIGH_PERFORMANCE.
     */
    public static int getPerformanceMode(Context context) {
        int val= -1;
        try {
            val=Settings.Secure.getInt(context.getContentResolver(),"sem_perfomance_mode",-1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    
    /**
     * Power-mode codes returned by getCurrentPowerMode: OPTIMIZED 0, MID 1, MAX 2,
     * HIGH_PERFORMANCE 3. They are compile-time constants, so the class is not instantiated.
     */
    public class Mode {
        public static final int OPTIMIZED=0;
        public static final int MID = OPTIMIZED + 1;
        public static final int MAX = MID + 1;
        public static final int HIGH_PERFORMANCE = MAX + 1;
    }
    
    /**
     * Returns 0 when the provider answers "5" for its key and 1 for any other answer. A null
     * cursor leaves -1, and an empty cursor makes getString throw, which is caught and also
     * returns -1.
     */
    private static int getDolbyatmos(Context context) {
        int scaler = -1;
        Cursor cursor = null;
        try {
            String[] args = {"DOLBY_ATMOS_LEVEL",};
            cursor = context.getContentResolver().query(CONTENT_URI,args,null,null,null);
            if (cursor!=null) {
                cursor.moveToFirst();
                
                if (cursor.getString(0).equals("5")) {
                    scaler = 0;
                } else {
                    scaler = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the cursor on the exception path too.
            if (cursor != null) cursor.close();
        }
        return scaler;
    }
    
    /**
     * Same provider pattern as the other effect getters: "0" maps to 0, any other string to 1, and
     * -1 when there is no row or no cursor.
     */
    private static int getUHQ_UpScaler(Context context) {
        int scaler = -1;
        Cursor cursor = null;
        try {
            String[] args = {"UHQ_UPSCALER_LEVEL",};
            cursor = context.getContentResolver().query(CONTENT_URI,args,null,null,null);
            if (cursor!=null) {
                cursor.moveToFirst();
                if (cursor.getString(0).equals("0")) {
                    scaler = 0;
                } else {
                    scaler = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return scaler;
    }
    
    /**
     * Queried with the game-profile key; 0 only when the provider answers "0".
     */
    private static int getDolbyAtmosGameProfile(Context context) {
        int GameProfile = -1;
        Cursor cursor = null;
        try {
            String[] args = {"DOLBY_ATMOS_GAME_PROFILE",};
            cursor = context.getContentResolver().query(CONTENT_URI,args,null,null,null);
            if (cursor!=null) {
                cursor.moveToFirst();
                if (cursor.getString(0).equals("0")) {
                    GameProfile = 0;
                } else {
                    GameProfile = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return GameProfile;
    }
    
    /**
     * 0 only for preset index "0"; every other index is collapsed to 1.
     */
    private static int getEqualizerPresetIndex(Context context) {
        int Equlizer = -1;
        Cursor cursor = null;
        try {
            String[] args = {"EQUALIZER_PRESET_INDEX",};
            cursor = context.getContentResolver().query(CONTENT_URI,args,null,null,null);
            if (cursor!=null) {
                cursor.moveToFirst();
                if (cursor.getString(0).equals("0")) {
                    Equlizer = 0;
                } else {
                    Equlizer = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return Equlizer;
    }
    
    /**
     * 0 for "0", 1 otherwise, -1 when the provider gives nothing.
     */
    private static int getTubeAmpEffect(Context context) {
        int TubeAmp = -1;
        Cursor cursor = null;
        try {
            String[] args = {"TUBE_AMP_EFFECT",};
            cursor = context.getContentResolver().query(CONTENT_URI,args,null,null,null);
            if (cursor!=null) {
                cursor.moveToFirst();
                if (cursor.getString(0).equals("0")) {
                    TubeAmp = 0;
                } else {
                    TubeAmp = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return TubeAmp;
    }
    
    /**
     * Same pattern: "0" gives 0, other text gives 1, missing data gives -1.
     */
    private static int getConcertHallEffect(Context context) {
        int concertHall = -1;
        Cursor cursor = null;
        try {
            String[] args = {"CONCERT_HALL_EFFECT",};
            cursor = context.getContentResolver().query(CONTENT_URI,args,null,null,null);
            if (cursor!=null) {
                cursor.moveToFirst();
                if (cursor.getString(0).equals("0")) {
                    concertHall = 0;
                } else {
                    concertHall = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return concertHall;
    }
    
  /**
   * Queries a separate provider and treats column 0 as comma-separated integers that are summed:
   * "0,0,0" gives 0 and "0,1,0" gives 1. A non-numeric element throws NumberFormatException and
   * leaves -1. Values that cancel out, such as "1,-1", also sum to 0.
   */
  private static int getAdaptSoundStatus(Context context) {
    int adaptSoundStatus = -1;
    Cursor cursor = null;
    try {
        Uri ADAPT_SOUND_CONTENT_URI = Uri.parse("content://com.sec.utils.AdaptContentProvider");
        String[] args = {"GET_PARAM",};
        cursor = context.getContentResolver().query(ADAPT_SOUND_CONTENT_URI,args,null,null,null);
        if (cursor!=null) {
            cursor.moveToFirst();
            int value = 0;
            String[] infos = cursor.getString(0).split(",");
            for (int index = 0; index < infos.length; index++) {
                value += Integer.parseInt(infos[index]);
            }
            if (value == 0) {
                adaptSoundStatus = 0;
            } else {
                adaptSoundStatus = 1;
            }
        }
    } catch (Exception e) {
        e.printStackTrace();
    } finally {
        if (cursor != null) cursor.close();
    }
    return adaptSoundStatus;
    }
    
    /**
     * Same pattern: "0" gives 0, other text gives 1, missing data gives -1.
     */
    private static int getSoundAliveEffect(Context context) {
        int soundAlive = -1;
        Cursor cursor = null;
        try {
            String[] args = {"SOUND_ALIVE_EFFECT",};
            cursor = context.getContentResolver().query(CONTENT_URI,args,null,null,null);
            if (cursor!=null) {
                cursor.moveToFirst();
                if (cursor.getString(0).equals("0")) {
                    soundAlive = 0;
                } else {
                    soundAlive = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return soundAlive;
    }
    
    /**
     * Normalizes the per-user value: 1 stays 1, and any other stored value, for example 2, becomes
     * 0; -1 only on exception.
     */
    private static int getHDR_EFFECT(Context context) {
    	int settingHDR;
        try{
        	settingHDR =  Settings.System.getIntForUser(context.getContentResolver(), "hdr_effect", 0, UserHandle.USER_CURRENT);
            if (settingHDR == 1){
            	settingHDR = 1;
            } else {
            	settingHDR = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            settingHDR = -1;
        }
       return settingHDR;
    }
    
    /**
     * Music stream index on the device's scale; -1 if the audio service call fails.
     */
    private static int getMediaVolume(Context context) {
        int mediavolume = -1;
        try{
             AudioManager zAudioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
             mediavolume = zAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
             Log.i(TAG,"Media volume="+mediavolume);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediavolume;
    }
    
    /**
     * Stays -1 unless DeviceInfoManager.mSpen is true; then it reads the setting with a default of
     * 0.
     */
    private static int getSpenDigitizer(Context context) {
        int val = -1;
       		try{
       		    if (DeviceInfoManager.mSpen) {
                    val = Settings.System.getInt(context.getContentResolver(), "pen_digitizer_enabled",0);
                    Log.i(TAG,"SpenDigitizer OnOff="+val);
                }
       		 } catch (Exception e) {
       		    e.printStackTrace();
       	    }
   	    return val;
    }
    
    /**
     * Per-user read with a default of 0; the local's name is unrelated to what is read.
     */
    private static int getLiftToWake(Context context) {
    	int easyMute;
        try{
            easyMute = Settings.System.getIntForUser(context.getContentResolver(), "lift_to_wake", 0, UserHandle.USER_CURRENT);
        } catch (Exception e) {
            e.printStackTrace();
            easyMute = -1;
        }
        return easyMute;
    }
    
    /**
     * Checks the panel feature bit again and returns 0 when it is unsupported, which is why
     * getSettingValue and getmTotalRestult check support themselves before calling. The key is
     * read exactly as spelled.
     */
    private static int getDoubleTapToWake(Context context) {
        int val = -1;
        try {
            boolean result = isSupportDoubleTapMenu();
            Log.i(TAG, "isSupportDoubleTapMenu = " + result);
            val = 0;
            if (result) {
                val = Settings.System.getInt(context.getContentResolver(), "double_tab_to_wake_up", 0);
            } else {
                Log.i(TAG, "isSupportDoubleTapMenu is false");
            }
        } catch (Exception e) {
            e.printStackTrace();
            val = -1;
        }
        return val;
    }
    
    /**
     * Returns 0 when the feature bit is missing; getSettingValue does not check it first, so 0
     * here can mean either off or unsupported.
     */
    private static int getDoubleTapToSleep(Context context) {
        int val = -1;
        try {
            boolean result = isSupportDoubleTapMenu();
            Log.i(TAG, "getDoubleTapToSleep = " + result);
            val = 0;
            if (result) {
                val = Settings.System.getIntForUser(context.getContentResolver(), "double_tap_to_sleep",0,UserHandle.USER_CURRENT);
            } else {
                Log.i(TAG, "isSupportDoubleTapMenu is false");
            }
        } catch (Exception e) {
            e.printStackTrace();
            val = -1;
        }
        return val;
    }


    public static int getAODEnableSettings(Context context) {
        int AODMode = -1;
        try {
            // Defaults to 1 when aod_mode is unset; Errors are caught as well as exceptions.
            AODMode = Settings.System.getInt(context.getContentResolver(), "aod_mode", 1);
            Log.i(TAG, "getAODEnableSettings = " + AODMode);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }
        return AODMode;
    }
    
    /**
     * Looks up the wifi manager class by name at run time and calls getWifiApState through
     * reflection, only on SDK levels above 29. Every lookup or invocation failure, including
     * Errors, falls through to the final -1.
     */
    public int getHotspot(Context context) {
        int HotspotStatus = -1;
        try {
            if (Build.VERSION.SDK_INT > 29) {
                String serviceClass = "com.samsung.android.wifi.SemWifiManager";
                Class<?> SemWifiManagerClass = null;
                SemWifiManagerClass = Class.forName(serviceClass);
                Object semWifiManager = SemWifiManagerClass.cast(context.getSystemService("sem_wifi"));
                Method isEnabledMethod = SemWifiManagerClass.getMethod("getWifiApState");
                HotspotStatus = ((Integer) isEnabledMethod .invoke(semWifiManager)).intValue();
            } else {
                Log.i(TAG, "Hot Spot = -1");
                HotspotStatus = -1;
            }

            Log.i(TAG, "Hot Spot = " + HotspotStatus);
            // 13 = AP enabled, 11 = AP disabled
            return (HotspotStatus == 13) ? 1 : ((HotspotStatus == 11) ? 0 : -1);
        } catch (NullPointerException e2) {
            e2.printStackTrace();
        } catch (ClassNotFoundException e3) {
            e3.printStackTrace();
        } catch (IllegalAccessException e4) {
            e4.printStackTrace();
        } catch (NoSuchMethodException e5) {
            e5.printStackTrace();
        } catch (InvocationTargetException e6) {
            e6.printStackTrace();
        } catch (NoSuchMethodError er) {
            er.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Error e1) {
            e1.printStackTrace();
        }
        Log.i(TAG, "Hot Spot result = -1");
        return -1;
    }

    private static boolean getSyncAutomatically(Context context) {
        boolean autoSync = false;
        try{
    	    // Reads the global master auto-sync flag; false if the call throws.
    	    autoSync =  ContentResolver.getMasterSyncAutomatically();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return autoSync;
    }
    
    /**
     * Returns "flag|history". The flag is 0 or 1 from allow_more_heat_value. The history entries
     * are comma-separated "a-b-c" triples rewritten as "a b - ON" or "a b - OFF" lines, for
     * example "x-y-1,z-w-0" becomes "x y - ON\nz w - OFF\n". An absent history gives "0|null" or
     * "1|null". An entry with fewer than three parts throws, and the result becomes "0|empty".
     */
    private static String getGameBoostMode(Context context){
    	StringBuilder szgetSet = new StringBuilder();
    	String amhHistoryParsing = null;
        int amhValue;
        try{
        	amhValue =  Settings.Secure.getInt(context.getContentResolver(),"allow_more_heat_value", 0);
            String amhHistory = Settings.Secure.getString(context.getContentResolver(), "allow_more_heat_history");
            amhHistoryParsing = amhHistory;
            Log.i(TAG, "amhValue = " + amhValue);
            // Any non-zero stored value is reported as 1.
            amhValue = (amhValue == 0) ? 0:1;
            Log.i(TAG, "amhHistory = " + amhHistory);
            if(amhHistory != null){
            	StringBuilder str= new StringBuilder();
            	String[] splits = amhHistory.split(",");
            	for (String split : splits) {
            		String[] amhs = split.split("-");
            		 // Only the third field is interpreted: "0" maps to OFF and any other text to
            		 // ON.
            		 amhs[2] = !amhs[2].equals("0") ? "ON" : "OFF";
            		 str.append(amhs[0] + " " + amhs[1] + " - " + amhs[2]);
                     str.append("\n");
            	}
            	amhHistoryParsing = str.toString();
            	Log.i(TAG, "amhHistoryParsing = " + amhHistoryParsing);
        	}
        } catch (Exception e) {
        	Log.i(TAG, "get amh exception!!");
        	e.printStackTrace();
        	amhValue = 0;
        	amhHistoryParsing = "empty";
        }
        szgetSet.append( amhValue);
        szgetSet.append("|");
        szgetSet.append(amhHistoryParsing) ;
        return szgetSet.toString();
    }
    
    /**
     * Compares only the last two characters of the panel type line with two fixed codes. A null
     * line or one shorter than two characters gives false.
     */
    public static boolean isSupportRefreshRateMode() {
        String sysfreVal = null;
        boolean isSupportBand = false;
        sysfreVal = Utils.readOneLine("/sys/class/lcd/panel/lcd_type");
        if (sysfreVal != null && sysfreVal.length() >= 2) {
            sysfreVal = sysfreVal.substring(sysfreVal.length() - 2, sysfreVal.length());
            Log.i(TAG,"sysfreVal = " + sysfreVal);
            isSupportBand = sysfreVal.equals("41") || sysfreVal.equals("03");
        }
        return isSupportBand;
    }

    /**
     * Runs "dumpsys settings" through sh and grep, splits the output on single spaces, takes the
     * fourth token, and parses the part after its first colon: a token such as "name:2" yields 2.
     * Fewer than four tokens, no colon or non-numeric text throws inside the try, leaving -1.
     */
    public static int getRefreshRateMode(Context context) {
        int intrefreshMode = -1;
        try {
            String result;
            String mCommand = "dumpsys settings | grep \"refresh_rate_mode\"";
            String[] tmpCmds = {"sh", "-c", mCommand};
            result = Utils.shellCommand(tmpCmds);
            String[] splits = result.split(" ");
            for(int i=0; i < splits.length; i++){
            	Log.i(TAG, "intrefreshMode" + "[" + i + "]" + splits[i]);
            }
            String rest = splits[3];
            String[] str = rest.split(":");
            intrefreshMode = Integer.parseInt(str[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return intrefreshMode;
    }

    /**
     * Support is the lowest bit of the value from checkInputFeature; for example 0x5 gives true
     * and 0x4 gives false.
     */
    public static boolean isSupportDoubleTapMenu() {
        int pos = checkInputFeature();
        boolean isFeatures = false;
        if ((pos & 0x1) == 0x1) isFeatures = true;
        Log.i(TAG, "isSupportDoubleTapMenu : " + isFeatures);
        return isFeatures;
    }
    /**
     * Reads the first line of the touch-panel feature file as a decimal integer. A missing file,
     * an empty line or non-decimal text such as a 0x-prefixed value leaves the result 0, so every
     * feature bit reads as absent.
     */
    public static int checkInputFeature() {
        BufferedReader mBufferedReader = null;
        int feature = 0;

        try {
            mBufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream("/sys/class/sec/tsp/support_feature")));
        } catch (IOException e) {
            Log.i(TAG, "checkInputFeature : /sys/class/sec/tsp/support_feature has IOException.");
        }

        try {
            if (mBufferedReader != null) {
                feature = Integer.parseInt(mBufferedReader.readLine());
                mBufferedReader.close();
            }

            Log.i(TAG, "checkInputFeature : features = " + String.format("0x%X", feature));
        } catch (Exception e) {
            Log.i(TAG, "checkInputFeature : has Exception.");
        }
        return feature;
    }

    private static int getAllSoundOff(Context context) {
        int allSoundOff = -1;
        try {
            // -1 when absent, which getmTotalRestult scores as not recommended.
            allSoundOff = Settings.Global.getInt(context.getContentResolver(),"all_sound_off",-1);
            Log.i(TAG,"getAllSoundOff = "+allSoundOff);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allSoundOff;
    }

    /**
     * Reads a float balance and scales it by 100 with truncation: 0.25 gives 25, -0.5 gives -50,
     * and 0.004 gives 0. The -999 default marks an absent key and leaves -1.
     */
    private static int getMasterBalance(Context context) {
        int masterBalance = -1;
        try {
            float value = Settings.System.getFloat(context.getContentResolver(),"master_balance", -999.0f);
        	Log.i(TAG, "getMasterBalance = " + value);
        	if( value != -999.0f){
            	masterBalance = (int)(value * 100);
        	}
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return masterBalance;
    }

    /**
     * Same scaling and -999 sentinel as getMasterBalance, applied to speaker_balance.
     */
    private static int getSpeakerBalance(Context context) {
        int speakerBalance = -1;
        try {
            float value = Settings.System.getFloat(context.getContentResolver(),"speaker_balance", -999.0f);
        	Log.i(TAG, "getSpeakerBalance = " + value);
        	if( value != -999.0f)
        	{
            	speakerBalance = (int)(value * 100);
        	}
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
        return speakerBalance;
    }
    
    /**
     * Each recognized message name starts its own thread that writes one recommended value and
     * then runs getSettingValue, so the host receives a fresh bundle afterwards. Unknown names are
     * ignored. Threads are not ordered against each other, so two quick messages can refresh in
     * either order.
     */
    private IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
		public void onHostMessageReceived( final GDHostMessage message ) {
			if( message != null ) {
                String what = message.getWhat();
                if (what.contentEquals("CallVol_DEFAULT")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setCallVolume();
                            getSettingValue();
                        }
                    }).start();
                } else if (what.contentEquals("SCREEN_BRIGHTNESS_MODE")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setScreenBrightnessMode();
                            getSettingValue();
                        }
                    }).start();
                } else if (what.contentEquals("SCREEN_OFF_TIMEOUT")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setScreenOffTimeOut();
                            getSettingValue();
                        }
                    }).start();
                } else if (what.contentEquals("POOR_NETWORK_TEST_ENABLED")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setPoorNetworkTestEnabled();
                            getSettingValue();
                        }
                    }).start();
                }else if (what.contentEquals("TOUCH_SENSITIVITY")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setTouchSensitivity();
                            getSettingValue();
                        }
                    }).start();
                }else if (what.contentEquals("HD_VOICE")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setHDVoice();
                            getSettingValue();
                        }
                    }).start();
                }else if (what.contentEquals("NOISE_REDUCTION")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setNoiseReduction();
                            getSettingValue();
                        }
                    }).start();
                }else if (what.contentEquals("QUALITY_SETTING")) {
                    // setQualitySetting runs here without a new read, so it relies on the
                    // mcallSoundType left by the last getSettingValue, which startDiagnosis has
                    // already run.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        	Log.i(TAG, "QUALITY_SETTING");
                            setQualitySetting();
                            getSettingValue();
                        }
                    }).start();
                }else if (what.contentEquals("HAPTIC_FEEDBACK_ENABLED")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setHapticFeedbackEnabled();
                            getSettingValue();
                        }
                    }).start();
                }
            }
		}
    };
    
    /**
     * Builds the result text with group "CD" and label "DeviceSettings_Result", taking the status
     * word from Utils.getResultString, and hands it to setResult with the diag code.
     */
    private void setGdResult(ResultType type) {
    	GdResultTxtBuilder resultTxtBuilder;
        final GdResultTxt resultTxt =
        		new GdResultTxt("CD", "DeviceSettings_Result", Utils.getResultString(type));
        resultTxtBuilder = new GdResultTxtBuilder(mContext, Utils.getResultString(type),
        		getDiagCode(), "", resultTxt);
        setResult(type, resultTxtBuilder);
    }

	/**
	 * Does nothing in this class; the result line built in startDiagnosis only has an effect where
	 * a subclass overrides this.
	 */
	protected void SendResult(String result) {
		/* If need parsing the result to display spec, override in each subclass */
	}

	@Override
	public void handleGdException(GDBundle exbundle) {
		setGdResult(ResultType.NA);
	}

	@Override
	protected void setGdResult(ResultType type, GDBundle extraBundle, int listIndex) {
		setGdResult(type);
	}
    
    /**
     * Maps a numeric message code to one write. WIFI and BT only switch the radio off when it is
     * on, and GPS first broadcasts a disable request and then edits the allowed providers. Unknown
     * codes do nothing.
     */
    private void handleSettings(int msg) {
        if (msg == SCREEN_BRIGHTNESS_MODE) {
            Log.i(TAG, "mSendDeviceInfoHandler - SCREEN_BRIGHTNESS_MODE");
            setScreenBrightnessMode();
        } else if (msg == SCREEN_OFF_TIMEOUT) {
            Log.i(TAG, "mSendDeviceInfoHandler - SCREEN_OFF_TIMEOUT");
            setScreenOffTimeOut();
        } else if (msg == WIFI) {
            Log.i(TAG, "mSendDeviceInfoHandler - WIFI");
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null) {
                if (wifiManager.isWifiEnabled()) {
                    Log.i(TAG, "initWifi() wifi is off.");
                    wifiManager.setWifiEnabled(false);
                }
            }
        } else if (msg == POOR_NETWORK_TEST_ENABLED) {
            Log.i(TAG, "mSendDeviceInfoHandler - POOR_NETWORK_TEST_ENABLED");
            setPoorNetworkTestEnabled();
        } else if (msg == BT) {
            Log.i(TAG, "mSendDeviceInfoHandler - BT");
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if( mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
            {
                Log.i(TAG, "mBluetoothAdapter - " + mBluetoothAdapter);
                Log.i(TAG, "isEnabled - " + "");
                mBluetoothAdapter.disable();
            }
        } else if (msg == GPS) {
            Log.i(TAG, "mSendDeviceInfoHandler - GPS");

            final String action = "android.location.GPS_ENABLED_CHANGE";
            final String EXTRA_ENABLED = "enabled";
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_ENABLED, false);
            // After the broadcast, GPS is checked again; only if it is still on is the
            // allowed-providers list edited, where the leading minus asks for removal of gps.
            mContext.sendBroadcast(intent);
            boolean isGPSOn = isGPSOn();
            if(isGPSOn)
            {
                try {
                    Settings.Secure.putString(mContext.getContentResolver(),"location_providers_allowed", "-gps");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (msg == LOCATION_MODE) {
            Log.i(TAG, "mSendDeviceInfoHandler - LOCATION_MODE");
            setLocationMode();
        } else if (msg == WIFI_ADPS) {
            Log.i(TAG, "mSendDeviceInfoHandler - WIFI_ADPS");
            setWifiADPS();
        } else if (msg == TOUCH_SENSITIVITY) {
            Log.i(TAG, "mSendDeviceInfoHandler - TOUCH_SENSITIVITY");
        	setTouchSensitivity();
        } else if (msg == CALL_VOLUME) {
            Log.i(TAG, "mSendDeviceInfoHandler - CALL_VOLUME");
            setCallVolume();
        } else if (msg == HD_VOICE) {
            Log.i(TAG, "mSendDeviceInfoHandler - HD_VOICE");
            setHDVoice();
        } else if (msg == QUALITY_SETTING) {
        	Log.i(TAG, "mSendDeviceInfoHandler - QUALITY_SETTING");
        	// Read first so that mcallSoundType is current, with a 500 ms pause before
        	// setQualitySetting writes the key that the read selected.
        	getQualitySetting2();
        	SystemClock.sleep(500);
        	setQualitySetting();
        } else if (msg == NOISE_REDUCTION) {
        	Log.i(TAG, "mSendDeviceInfoHandler - NOISE_REDUCTION");
            setNoiseReduction();
        } else if (msg == HAPTIC_FEEDBACK_ENABLED) {
            Log.i(TAG, "mSendDeviceInfoHandler - HAPTIC_FEEDBACK_ENABLED");
        	setHapticFeedbackEnabled();
        }
    }
    
    private void setPoorNetworkTestEnabled(){
        try {
            // 1 enables the poor-network test; getPoorNetworkTestEnabled reads the same Global
            // key.
            Settings.Global.putInt(mContext.getContentResolver(),"wifi_watchdog_poor_network_test_enabled",1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void setLocationMode(){
        // LOCATION_MODE_HIGH_ACCURACY is the platform constant written to location_mode.
        int mlocationmode = Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        try {
        		Settings.Secure.putInt(mContext.getContentResolver(),"location_mode",mlocationmode);
         } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    private void setTouchSensitivity(){
        try {
             // Writes 0 to the key that getTouchSensitivity reads back.
             Settings.System.putInt(mContext.getContentResolver(),"auto_adjust_touch",0);
         } catch (Exception e) {
             e.printStackTrace();
        }
    }
    
    
    private void setCallVolume(){
        AudioManager zAudioMgr ;
        try{
        	zAudioMgr = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Sets the voice-call stream to index 4 and, through FLAG_SHOW_UI, shows the system
            // volume panel.
            zAudioMgr.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 4, AudioManager.FLAG_SHOW_UI);
        } catch (Exception e) {
        	e.printStackTrace();
        }    
    }

    private void setHDVoice(){
        try {
             // Writes 2 to voicecall_type, the value getHDVoice reports back.
             Settings.System.putInt(mContext.getContentResolver(),"voicecall_type",2);
         } catch (Exception e) {
             e.printStackTrace();
         }
    }
    
    /**
     * Same as getQualitySetting apart from the log text: a missing or negative
     * voicecall_eq_list_value switches to the Global key and records mcallSoundType 1, otherwise
     * 2.
     */
    private int getQualitySetting2() {
        int QualitySetting = -1;
        try {
            QualitySetting = Settings.System.getInt(mContext.getContentResolver(),"voicecall_eq_list_value",-1);
			Log.i(TAG,"voicecall_eq_list_value" + QualitySetting);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (QualitySetting<0) {
                QualitySetting = Settings.Global.getInt(mContext.getContentResolver(),"personalise_call_sound_soft",-1);
                Log.i(TAG,"personalise_call_sound_soft = " + QualitySetting);
                mcallSoundType = 1;
            } else {
                    mcallSoundType = 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return QualitySetting;
    }
    
    /**
     * Type 1 writes 1 to the Global personalise_call_sound_soft key; type 2 writes 3 to the System
     * voicecall_eq_list_value key, each matching the key the last read came from.
     */
    private void setQualitySetting(){
        
        if (mcallSoundType == 1) {
            try {
                Settings.Global.putInt(mContext.getContentResolver(),"personalise_call_sound_soft",1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                Settings.System.putInt(mContext.getContentResolver(),"voicecall_eq_list_value",3);
				Log.i(TAG,"voicecall_eq_list_value");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void setNoiseReduction(){
        try {
             // Writes 1, the value the listener's NOISE_REDUCTION message requests.
             Settings.System.putInt(mContext.getContentResolver(),"call_noise_reduction",1);
         } catch (Exception e) {
             e.printStackTrace();
         }
    }
    private void setHapticFeedbackEnabled(){
        try {
        	// Writes 0 to the key getHapticFeedBackEnabled reads.
        	Settings.System.putInt(mContext.getContentResolver(),"haptic_feedback_enabled",0);
         } catch (Exception e) {
             e.printStackTrace();
         }
    }
    
    private int getWifiADPS() {
        int val = -1;
        try {
            // No default, so an absent key is reported as -1.
            val = Settings.Secure.getInt(mContext.getContentResolver(),"wifi_adps");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
    // Writes 1 when requested (or when currently 0); otherwise keeps the current value.
    private void setWifiADPS(boolean... value){
        int val = 1;
        boolean onNeed = false;
        int adp;
        
        if(value != null && value.length != 0){
            try{
                onNeed=value[0];
            }catch(Exception e){
                e.printStackTrace();
            }
            adp = 0;
        } else {
            adp = getWifiADPS();
            if(adp==0){
                onNeed=true;
            }
        }
        try{
            Settings.Secure.putInt(mContext.getContentResolver(),"wifi_adps",onNeed ? val : adp);
        }catch(Exception e){
            e.printStackTrace();
        }
        
    }
    
    private void setIntellgentSleepMode(){
        try {
            // 0 is the value getmTotalRestult counts as recommended for this key.
            Settings.System.putInt(mContext.getContentResolver(), "intelligent_sleep_mode", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void setScreenOffTimeOut(){
        try {
            // 30000 ms matches the timeout that getmTotalRestult scores as recommended.
            Settings.System.putLong(mContext.getContentResolver(),"screen_off_timeout",30000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void setScreenBrightnessMode(){
        try {
            // Settings values are stored as strings, so writing with putLong is read back
            // correctly by getInt in getScreenBrightnessMode. SCREEN_BRIGHTNESS_MODE_AUTOMATIC is
            // the value scored as recommended.
            Settings.System.putLong(mContext.getContentResolver(),"screen_brightness_mode",Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
}
