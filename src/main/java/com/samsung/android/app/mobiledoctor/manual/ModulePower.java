/*
 * Wraps the platform PowerManager to turn the display on or off through one shared instance, with
 * setLCDState as the entry point. Turning on briefly holds a full wake lock that wakes the screen,
 * registers user activity and drops the partial lock. Turning off drops the full lock, takes a
 * partial lock so the CPU keeps running, and puts the device to sleep. The lock fields persist
 * between calls, so an off call leaves the partial lock held until a later on call releases it.
 */
package com.samsung.android.app.mobiledoctor.manual;

import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

class ModulePower extends ModuleObject {

    private static final String TAG = "MobileDoctor_Manual_Spen_Self";
    private static ModulePower mInstance = null;
    private static Context mContext = null;

    private PowerManager.WakeLock mWakeLock = null;
    private PowerManager.WakeLock mPartialWakeLock = null;

    private ModulePower(Context context) {
        super(context, "ModulePower");
        Log.i(TAG,"ModulePower Create ModulePower");
    }

    /**
     * Lazily creates the single instance; only the context from the first call is passed on and
     * stored, and later arguments are ignored.
     */
    public static ModulePower instance(Context context) {
        if(mInstance == null){
            mInstance = new ModulePower(context);
            mContext = context;
        }
        return mInstance;
    }

    /**
     * ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE restarts the
     * user-activity timer at release. The isHeld check means repeated true calls acquire only
     * once, and false drops the reference so the next true builds a fresh lock.
     */
    public void doWakeLock(boolean wake) {
        Log.i(TAG,"doWakeLock wake=" + wake);
        if(wake){
            if(mWakeLock == null){
                mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, CLASS_NAME);
            }
            if(mWakeLock.isHeld() == false){
                mWakeLock.acquire();
                Log.i(TAG,"doWakeLock FULL WAKELOCK ON");
            }
        }else{
            if(mWakeLock != null){
                if(mWakeLock.isHeld()){
                    mWakeLock.release();
                    Log.i(TAG,"doWakeLock FULL WAKELOCK OFF");
                }
                mWakeLock = null;
            }
        }
    }

    public void doPartialWakeLock(boolean wake) {
        Log.i(TAG,"doPartialWakeLock wake=" + wake);
        if(wake){
            if(mPartialWakeLock == null){
                mPartialWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASS_NAME + "Partial");
            }
            if(mPartialWakeLock.isHeld() == false){
                mPartialWakeLock.acquire();
                Log.i(TAG,"doPartialWakeLock PARTIAL WAKELOCK ON");
            }
        }else{
            if(mPartialWakeLock != null){
                if(mPartialWakeLock.isHeld()){
                    mPartialWakeLock.release();
                    Log.i(TAG,"doPartialWakeLock PARTIAL WAKELOCK OFF");
                }
                mPartialWakeLock = null;
            }
        }
    }
    /**
     * Registers user activity at the current uptime before releasing the partial lock; on the off
     * path the partial lock is taken before goToSleep so work keeps running while the screen is
     * dark.
     */
    public void setScreenState(boolean state){
        Log.i(TAG,"setScreenState state=" + state);
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if(state){
            pm.userActivity(SystemClock.uptimeMillis(), false);
            doPartialWakeLock(false);			
        }else{
            doPartialWakeLock(true);			
            pm.goToSleep(SystemClock.uptimeMillis());
        }
    }

	public void setLCDState(boolean state){
        Log.i(TAG,"setLCDState state=" + state);	
        if(state){
            // The full lock is held only across the wake-up, and because of ON_AFTER_RELEASE,
            // releasing it leaves the screen on for the normal timeout.
            doWakeLock(true);
            setScreenState(true);
            doWakeLock(false);			
        }else{
            doWakeLock(false);			
            setScreenState(false);			
        }
    }

	public boolean isScreenOn(){
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}


}
