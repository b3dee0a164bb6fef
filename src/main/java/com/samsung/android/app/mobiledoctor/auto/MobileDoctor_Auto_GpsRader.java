package com.samsung.android.app.mobiledoctor.auto;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.samsung.android.app.mobiledoctor.GDNotiBundle;
import com.samsung.android.app.mobiledoctor.GdResultTxt;
import com.samsung.android.app.mobiledoctor.GdResultTxtBuilder;
import com.samsung.android.app.mobiledoctor.common.Defines;
import com.samsung.android.app.mobiledoctor.common.MobileDoctorBase;
import com.samsung.android.app.mobiledoctor.core.DiagType;
import com.samsung.android.app.mobiledoctor.core.DiagnosticsUnitAnno;
import com.samsung.android.app.mobiledoctor.core.GDBundle;
import com.samsung.android.app.mobiledoctor.core.GDHostMessage;
import com.samsung.android.app.mobiledoctor.core.IHostNotificationListener;
import com.samsung.android.app.mobiledoctor.utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@DiagnosticsUnitAnno(DiagCode = "AGZ", DiagType = DiagType.AUTO, Repair = false, Local = true)
public class MobileDoctor_Auto_GpsRader extends MobileDoctorBase {
    private final String TAG = this.getClass().getSimpleName();
    public String mString;
    /**
     * Same marker that sendResultWithLastLocationInfo writes as a literal between the satellite
     * list and the location fields.
     */
    public final String SEPARATOR = "<*/>";
    Handler mHandler;
    /**
     * Latest GPS fix, written by mLocationListener and read whenever a report is built; it stays
     * null until the first fix arrives, and the report then carries zeros.
     */
    Location mLastLocation;
    private LocationManager mLocationManager;
    /**
     * Reporting gate: set true on start or GPS_RADER_KEEP_CHECK and cleared after each sent
     * report, and both status callbacks return early while it is false.
     */
    Boolean mbKeepCheck = false;
    /**
     * Kept so that startGpsListen can unregister the previous callback before registering a new
     * one, and so that endGpsListen can remove it.
     */
    GnssStatus.Callback mGnssStatusCallback = null;


    private Context mContext;

    /**
     * Path used below API 24. Only GPS_EVENT_SATELLITE_STATUS builds a report; started, stopped
     * and first-fix events do nothing.
     */
    GpsStatus.Listener mGpsListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            if (!mbKeepCheck) //mbKeepCheck is false
                return;
            StringBuilder resultStringBuilder = new StringBuilder();
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    if (mLocationManager != null) {
                        try {
                            // Passing null makes the manager return a new GpsStatus snapshot on
                            // each event.
                            GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
                            Iterable<GpsSatellite> satellites = gpsStatus.getSatellites();
                            // Each satellite becomes one entry, e.g.
                            // "PRN=5,Azimuth=120.0,SNR=32.5,Elevation=45.0,UsedInFix=true|".
                            for (GpsSatellite sat : satellites) {
                                if (sat != null) {
                                    resultStringBuilder.append("PRN=");
                                    resultStringBuilder.append(sat.getPrn());
                                    resultStringBuilder.append(",");
                                    resultStringBuilder.append("Azimuth=");
                                    resultStringBuilder.append(sat.getAzimuth());
                                    resultStringBuilder.append(",");
                                    resultStringBuilder.append("SNR=");
                                    resultStringBuilder.append(sat.getSnr());
                                    resultStringBuilder.append(",");
                                    resultStringBuilder.append("Elevation=");
                                    resultStringBuilder.append(sat.getElevation());
                                    resultStringBuilder.append(",");
                                    resultStringBuilder.append("UsedInFix=");
                                    resultStringBuilder.append(sat.usedInFix());
                                    resultStringBuilder.append("|");
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.i(TAG, "Locationmanager is null");
                    }
                    // Called even when the manager is null or no satellites were listed, so the
                    // report then holds only the location part.
                    sendResultWithLastLocationInfo(resultStringBuilder);
                    break;
            }
        }
    };

    /**
     * Returns null below API 24. Only startGpsListen calls it, and only on the API 24 branch.
     */
    private GnssStatus.Callback getGnssStatusCallback() {
        GnssStatus.Callback resultCallback = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resultCallback = new GnssStatus.Callback() {
                @Override
                public void onStarted() {
                    super.onStarted();
                    Log.i(TAG, "onStarted");
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                    Log.i(TAG, "onStopped");
                }

                @Override
                public void onFirstFix(int ttffMillis) {
                    super.onFirstFix(ttffMillis);
                    Log.i(TAG, "onFirstFix - " + ttffMillis);
                }

                @Override
                public void onSatelliteStatusChanged(GnssStatus status) {
                    super.onSatelliteStatusChanged(status);
                    Log.i(TAG, "onSatelliteStatusChanged");

                    StringBuilder resultStringBuilder = new StringBuilder();

                    // The gate is checked after the log line, so every status event is logged even
                    // when nothing is reported.
                    if (!mbKeepCheck) {//mbKeepCheck is false
                        Log.i(TAG, "KeepCheck false");
                        return;
                    }

                    // Writes the same field layout as the legacy listener, so the host parses one
                    // format from both paths: the svid fills the PRN field and the
                    // carrier-to-noise density in dB-Hz fills the SNR field.
                    for (int i = 0; i < status.getSatelliteCount(); i++) {
                        resultStringBuilder.append("PRN=");
                        resultStringBuilder.append(status.getSvid(i));
                        resultStringBuilder.append(",Azimuth=");
                        resultStringBuilder.append(status.getAzimuthDegrees(i));
                        resultStringBuilder.append(",SNR=");
                        resultStringBuilder.append(status.getCn0DbHz(i));
                        resultStringBuilder.append(",Elevation=");
                        resultStringBuilder.append(status.getElevationDegrees(i));
                        resultStringBuilder.append(",UsedInFix=");
                        resultStringBuilder.append(status.usedInFix(i));
                        resultStringBuilder.append("|");
                    }
                    sendResultWithLastLocationInfo(resultStringBuilder);
                }


            };
        }
        return resultCallback;
    }

    private void sendResultWithLastLocationInfo(StringBuilder stringBuilder) {
        String resultString;
        if (mLastLocation != null) {

            stringBuilder.append("<*/>");
            stringBuilder.append("LATITUDE=").append(twoPointFloatFormat(mLastLocation.getLatitude())).append(",");
            stringBuilder.append("LONGITUDE=").append(twoPointFloatFormat(mLastLocation.getLongitude())).append(",");
            stringBuilder.append("ACCURACY=").append(twoPointFloatFormat(mLastLocation.getAccuracy()));
        } else {
            stringBuilder.append("<*/>");
            stringBuilder.append("LATITUDE=0,");
            stringBuilder.append("LONGITUDE=0," );
            stringBuilder.append("ACCURACY=0");
        }

        resultString = stringBuilder.toString();
        Log.i(TAG,"sendResultWithLastLocationInfo() ] resultString = "+resultString);
        Log.i(TAG,"sendResultWithLastLocationInfo() ] mString = "+mString);

        // A report equal to the previous one is dropped and mbKeepCheck stays true, so the next
        // changed report still goes out.
        if (!mString.equals(resultString)) {
            mString = resultString;
            GDNotiBundle gd = new GDNotiBundle("GPS_RADER_VALUE");
            gd.putString("GPS_VALUE", mString);
            sendDiagMessage(gd);
            // Allows one report per arming; the host must send GPS_RADER_KEEP_CHECK to get the
            // next one.
            mbKeepCheck = false;  //KeepCheck is false
        }

    }

    /**
     * Dispatches host commands by their what-string. Start or stop listening, the two aiding-data
     * commands, and re-arming of the report gate are the only ones handled; any other message is
     * ignored.
     */
    private final IHostNotificationListener mHostNotificationListener = new IHostNotificationListener() {
        @Override
        public void onHostMessageReceived(GDHostMessage message) {
            if (message != null) {
                String msg = message.getWhat();
                if (msg.contentEquals("GPS_RADER_START")) {
                    // A missing IS_START extra defaults to false, which stops listening.
                    boolean startListen = message.getBoolean("IS_START", false);
                    Log.i(TAG, "GPS_RADER_START enter isStart : " + startListen);
                    if (startListen == true) {
                        // isGPSOn also refreshes mLocationManager, which startGpsListen and the
                        // callbacks then use.
                        if (isGPSOn()) {//GPS ON return true
                            startGpsListen();
                            mbKeepCheck = true;
                            Log.i(TAG, "GPS_RADER_START enter isGPSOn : true");
                        } else {//GPS OFF
                            GDNotiBundle gs = new GDNotiBundle("GPS_STATUS_OFF");
                            sendDiagMessage(gs);
                            Log.i(TAG, "GPS_RADER_START enter isGPSOn : false");
                        }
                    }else {
                        // Stopping leaves mbKeepCheck as it is.
                        endGpsListen();
                    }
                }else if (msg.contentEquals("DOWNLOAD_AGPS")) {
                    // Both aiding-data commands run only while the GPS provider is enabled;
                    // otherwise the host gets GPS_STATUS_OFF.
                    if (isGPSOn()) {
                        boolean mResult = forceXtraInjection();
                        Log.i(TAG, "DOWNLOAD_AGPS enter result : " + mResult);
                        GDNotiBundle gd = new GDNotiBundle("DOWNLOAD_AGPS_RESULT");
                        gd.putBoolean("DOWNLOAD_AGPS", mResult);
                        sendDiagMessage(gd);
                    }else {
                        GDNotiBundle gd = new GDNotiBundle("GPS_STATUS_OFF");
                        sendDiagMessage(gd);
                        Log.i(TAG, "DOWNLOAD_AGPS enter isGPSOn : false");
                    }
                } else if (msg.contentEquals("DELETE_AGPS")) {
                    if (isGPSOn()) {
                        boolean mResult = deleteAidingData();
                        Log.i(TAG, "DELETE_AGPS enter result : " + mResult);
                        GDNotiBundle gd = new GDNotiBundle("DELETE_AGPS_RESULT");
                        gd.putBoolean("DELETE_AGPS", mResult);
                        sendDiagMessage(gd);
                    }else {
                        GDNotiBundle gd = new GDNotiBundle("GPS_STATUS_OFF");
                        sendDiagMessage(gd);
                        Log.i(TAG, "DOWNLOAD_AGPS enter isGPSOn : false");
                    }
                }else if (msg.contentEquals("GPS_RADER_KEEP_CHECK")) {
                    Log.i(TAG,"GPS_RADER_KEEP_CHECK enter");
                    // Re-arms reporting without registering the listeners again.
                    mbKeepCheck = true;
                }

            }
        }
    };

    @Override
    public void Initialize(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    @Override
    public void startDiagnosis(GDBundle gdBundle) {
        Log.i(TAG, "startDiagnosis");
        // For an excepted test, the result is NA and the host listener is never installed, so no
        // host command is handled.
        if (isExceptedTest(this.getDiagCode())) {
            setGdResult(Defines.ResultType.NA);
            return;
        }
        mString = "firststring";
        TurnOnGps();//turn on GPS
        setHostNotificationListener(mHostNotificationListener);
        // PASS is reported at once; everything after this is driven by host messages.
        setGdResult(Defines.ResultType.PASS);
    }

    private void setGdResult(Defines.ResultType tResult) {
        Log.i(TAG, "setGdResult = " + tResult);
        GdResultTxt resultText = new GdResultTxt("AG", "GpsRader", Utils.getResultString(tResult));
        setResult(tResult, new GdResultTxtBuilder(mContext, Utils.getResultString(tResult), getDiagCode(), "", resultText));
    }

    @Override
    public void handleGdException(GDBundle arg0) {
        setGdResult(Defines.ResultType.NA);
    }

    @Override
    protected void setGdResult(Defines.ResultType arg0, GDBundle arg1, int arg2) {
        setGdResult(arg0);

    }

    /**
     * Also stores the manager in mLocationManager as a side effect, which other methods rely on.
     */
    public boolean isGPSOn(){
        mLocationManager =(LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    /**
     * First broadcasts an enable request. If the provider is still off, it appends ",gps" to the
     * allowed-providers secure setting, so "network" becomes "network,gps". A failure to write is
     * caught and printed.
     */
    public void TurnOnGps(){
        Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
        intent.putExtra("enabled", true);
        mContext.sendBroadcast(intent);

        if (!isGPSOn()) {
            try {
                Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, String.format(
                        "%s,%s",
                        Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED),
                        LocationManager.GPS_PROVIDER));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Broadcasts a disable request and, if GPS is still on, overwrites the whole allowed-providers
     * list with "network".
     */
    public void TurnOffGps(){
        Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
        intent.putExtra("enabled", false);

        mContext.sendBroadcast(intent);

        if (isGPSOn()) {
            try {
                Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Rounds to at most two decimals with no minimum integer digits: 37.5678 gives "37.57" and
     * 0.25 gives ".25". The decimal separator is always a dot, whatever the default locale.
     */
    public String twoPointFloatFormat(double f){
        String format=".##";
        DecimalFormat df=new DecimalFormat(format, DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(f);

    }
    /**
     * FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-Activity context
     * such as mContext may be.
     */
    public void enterGPSSetting(){
        Intent gpsOptionsIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(gpsOptionsIntent);

    }
    /**
     * Registers the satellite callback that suits the API level, then asks for GPS fixes every
     * 1000 ms with no minimum distance so that mLastLocation keeps up to date. On API 24 and
     * above, a repeated start replaces the old callback instead of adding another one.
     */
    public void startGpsListen() {
        Log.i(TAG, "startGPSListen~~~");

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mGnssStatusCallback != null) {
                mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
            }
            mGnssStatusCallback = getGnssStatusCallback();
            mLocationManager.registerGnssStatusCallback(mGnssStatusCallback);
            Log.i(TAG, "registerGnssStatusCallback");
        } else {
            boolean result = mLocationManager.addGpsStatusListener(mGpsListener);
            Log.i(TAG, "addListener : " + result);
        }

        if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
        }
    }
    /**
     * Undoes startGpsListen. Any exception, such as the one from a null manager when listening
     * never started, is caught and printed.
     */
    public void endGpsListen() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
            } else {
                mLocationManager.removeGpsStatusListener(mGpsListener);
            }
            mLocationManager.removeUpdates(mLocationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true when the command call did not throw; the boolean that sendExtraCommand returns
     * is not used, so true does not confirm that the data was deleted.
     */
    public boolean deleteAidingData() {
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager != null) {
            try {
                mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "delete_aiding_data", null);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG,"Locationmanager is null");
            return false;
        }
        return false;
    }
    /**
     * Same pattern as deleteAidingData: true only means the extra command was sent without an
     * exception.
     */
    public boolean forceXtraInjection(){
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager != null) {
            try {
                mLocationManager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG,"Locationmanager is null");
            return false;
        }
        return false;
}

    /**
     * Only stores each new fix for the next report; the status and provider callbacks do nothing.
     */
    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

}
