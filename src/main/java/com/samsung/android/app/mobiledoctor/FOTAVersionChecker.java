/*
 * Asks a firmware-update agent by broadcast whether an update is available and stores the answer.
 * CheckFOTAVersion saves the listener, registers the result receiver and sends the request. The
 * receiver later unregisters itself, writes "U", "F" or "T" to the FOTA_UPDATE preference and
 * passes the stored value to the listener. Below API 24 nothing is sent and the call returns
 * false.
 */
package com.samsung.android.app.mobiledoctor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class FOTAVersionChecker {
	
    private static String TAG = "FOTAVersionChecker";
    private IDeviceInfoListener mDeviceInfoListener;
    private boolean mReturnValue;
	
    private static final String FOTA_UPDATABLE_RESULT = "com.samsung.fotaagent.intent.FOTA_UPDATABLE_RESULT";
    private static final String CHECK_FOTA_UPDATABLE = "com.samsung.fotaagent.intent.CHECK_FOTA_UPDATABLE";

    /**
     * Values of the "result" extra; any other value leaves the preference unchanged.
     */
    private static final int FAILED = -1;
    private static final int NO_UPDATABLE = 0;
    private static final int UPDATABLE = 1;
    
    private final BroadcastReceiver fotaUpdatableResultReceiver = new BroadcastReceiver() {
        
        
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                char c;

                // Only the exact result action sets c to 0; any other action gives (char) -1,
                // which is 65535 and non-zero, so there is no unregister and no preference write.
                switch (action.hashCode()) {			
                    case -952393027:
                        if (action.equals(FOTA_UPDATABLE_RESULT)) {
                            c = 0;
                        }else{
                            c = (char) -1;
                        }
                        break;
                    default:
                        c = (char) -1;
                        break;
                }

                if (c == 0) {
                    try {
                        // Unregistering on the first result makes each registration handle one
                        // reply; if it is already unregistered, the IllegalArgumentException is
                        // printed.
                        context.unregisterReceiver(this);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                    // A missing extra reads as -2, which matches none of the three codes, so the
                    // previous stored value stays.
                    int result = intent.getIntExtra("result", -2);
                    if (result == FAILED) {
                        GdPreferences.set(context, "FOTA_UPDATE", "U");
                        Log.e(TAG,"FOTAVersionChecker FAILED");
                    } else if (result == NO_UPDATABLE) {
                        GdPreferences.set(context, "FOTA_UPDATE", "F");
                        Log.e(TAG,"FOTAVersionChecker NO_UPDATABLE");
                    } else if (result == UPDATABLE) {
                        GdPreferences.set(context, "FOTA_UPDATE", "T");
                        Log.e(TAG,"FOTAVersionChecker UPDATABLE");
                    }
                }

                // The listener is called for any action that reaches here, with the stored value
                // ("F" if never set) and 0.
                if (mDeviceInfoListener != null)
                    mDeviceInfoListener.OnFotaInfoCompleted(GdPreferences.get(context, "FOTA_UPDATE", "F"),0);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    /**
     * Returns true once the request is sent on API 24 or later, and false below that or if any
     * step throws; the answer arrives later through the receiver.
     */
    protected boolean CheckFOTAVersion(Context context, IDeviceInfoListener listener) {	

        boolean result  = false;
        
        try {
            mDeviceInfoListener = listener;

            context.getPackageManager().queryBroadcastReceivers(new Intent(CHECK_FOTA_UPDATABLE),0);

            if(Build.VERSION.SDK_INT>=24 ) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(FOTA_UPDATABLE_RESULT);

                if(Build.VERSION.SDK_INT>=26) { //android 8
                    // From API 26 the receiver is registered as exported so the agent in another
                    // package can deliver the result.
                    context.registerReceiver(fotaUpdatableResultReceiver, filter, Context.RECEIVER_EXPORTED);
                }
                else {
                    context.registerReceiver(fotaUpdatableResultReceiver, filter);
                }
                Intent i = new Intent(CHECK_FOTA_UPDATABLE);
                // The request goes only to one fixed package and carries this app's package name;
                // FLAG_INCLUDE_STOPPED_PACKAGES lets it reach that package even when it is
                // stopped.
                i.setPackage("com.wssyncmldm");
                i.putExtra("packageName", "com.samsung.android.app.mobiledoctor");
                i.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(i);
                
                result = true;
            }

        } catch (Exception e)  {
            e.printStackTrace();
            result = false;
        }

        return result;

    }
}
