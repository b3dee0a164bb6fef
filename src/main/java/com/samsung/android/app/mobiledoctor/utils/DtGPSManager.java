/*
 * Watches GPS for a diagnostic screen and can also switch GPS, open location settings and send GPS
 * extra commands. startGpsListen stores a Handler and, if the GPS provider is enabled, registers
 * two listeners. A location listener caches the latest fix. A status listener turns satellite
 * status events into a text report of each satellite plus that cached fix, and posts it to the
 * Handler. endGpsListen unregisters both, and several methods re-fetch the shared LocationManager.
 */
package com.samsung.android.app.mobiledoctor.utils;

import android.content.Context;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import java.text.DecimalFormat;

public class DtGPSManager 
{
    Handler mHandler;
    private static final String TAG = DtGPSManager.class.getSimpleName();
	public String mString;
	/**
	 * Flipped on every status event of any type, so which satellite events get through depends on
	 * how other event types interleave with them.
	 */
	Boolean mFlag = false;
	
    private Context mContext;
    private LocationManager mLocationManager;
    Location mLastLocation;
    
    GpsStatus.Listener mGpsListener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) 
		{	
	    	// only every second status event is reported
	    	mFlag = !mFlag;
	    	if( !mFlag )
	    	{
	    		return;
	    	}
			
	        Message msg;

	        switch (event) {

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            {
                StringBuilder builder = new StringBuilder();
                if(mLocationManager != null)
                {
                	try
                	{
                		 // getGpsStatus(null) returns a fresh GpsStatus; any failure is printed
                		 // and the report keeps the satellites already appended.
                		 GpsStatus status  = mLocationManager.getGpsStatus(null);

                		 for(GpsSatellite satellite : status.getSatellites())
                		 {
                			 if(satellite != null)
                			 {
                				 builder.append("PRN=");
                				 builder.append(satellite.getPrn());
                				 builder.append(",");
                				 builder.append("Azimuth=");
                				 builder.append(satellite.getAzimuth());
                				 builder.append(",");
                				 builder.append("SNR=");
                				 builder.append(satellite.getSnr());
                				 builder.append(",");
                				 builder.append("Elevation=");
                				 builder.append(satellite.getElevation());
                				 builder.append(",");
                				 builder.append("UsedInFix=");
                				 builder.append(satellite.usedInFix());
                				 builder.append("|");
                				 
                				 satellite.usedInFix();
                			 }
                		 }
                	}
                	catch(Exception e)
                	{
                		e.printStackTrace();
                	}
                }
                else
                {
                	Log.i(TAG, "Locationmanager is null");
                }
                // 0 means no fix
                if (mLastLocation!= null) 
                {
    				builder.append("<*/>LATITUDE=");
    				builder.append(twoPointFloatFormat(mLastLocation.getLatitude()));
    				builder.append(",LONGITUDE=");
    				builder.append(twoPointFloatFormat(mLastLocation.getLongitude()));
    				builder.append(",ACCURACY=");
    				builder.append(twoPointFloatFormat(mLastLocation.getAccuracy()));
                }
                else
                {
    			    	builder.append("<*/>LATITUDE=0,LONGITUDE=0,ACCURACY=0");    			    	
                }
            	
                mString = builder.toString();
                
    			// The message's what stays 0, so receivers must read the report from msg.obj.
    			msg = mHandler.obtainMessage();
    			msg.obj = mString;
    			mHandler.sendMessage(msg);
            } break;
	        }	
		}    	
    };
    
    /**
     * Only caches the newest fix for the next satellite report; provider and status changes are
     * ignored.
     */
    LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) 
		{
			mLastLocation =  location;
		}

		@Override
		public void onProviderDisabled(String provider) 
		{
		}

		@Override
		public void onProviderEnabled(String provider) 
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
		}
    	
    };
    


    public DtGPSManager(Context context) {
        mContext = context;
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    }
    /**
     * Formats with at most two fraction digits and no forced integer digit, using the default
     * locale's symbols and half-even rounding. For example, 12.3456 gives "12.35", 3.0 gives "3"
     * and 0.5 gives ".5".
     */
    public static String twoPointFloatFormat(double value) {
        DecimalFormat df = new DecimalFormat(".##");
        return df.format(value);
    }
    
    public boolean isGPSOn() {
        boolean isOn = false;

        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        isOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        return isOn; 
    }

    /**
     * It is a function to turn on GPS  
     */
    public void turnOn() {
        // Sends the GPS_ENABLED_CHANGE broadcast first; only if the provider still reports
        // disabled does it fall back to editing the allowed-providers secure setting.
        Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
        intent.putExtra("enabled", true);
        mContext.sendBroadcast(intent);

        if(!isGPSOn()) {
            try {
                String provider = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
                // Appends gps to the current comma-separated list, so "network" becomes
                // "network,gps"; a refused write is caught and only printed.
                final String poke = String.format("%s,%s",provider, LocationManager.GPS_PROVIDER);
                Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, poke);
            } catch (Exception de) {
                de.printStackTrace();
            }
        }
    }
    
    /**
     * Mirrors turnOn with enabled=false; if GPS is still on, it overwrites the allowed-providers
     * list with "network" alone, dropping every other entry.
     */
    public void turnOff() {
        Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
        intent.putExtra("enabled", false);
        mContext.sendBroadcast(intent);

        if(isGPSOn()) {
            try {
                Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
            } catch(Exception de) {
                de.printStackTrace();
            }
        }
    }

    public void enterGPSSetting() {
       Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
       intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
       mContext.startActivity(intent);
    }
    
    /**
     * If the GPS provider is disabled at this moment, nothing is registered and no reports arrive,
     * though the Handler is still stored.
     */
    public void startGpsListen(Handler handler)
    {
    	mHandler = handler;
    	mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    	if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
    	{
    		// Updates arrive at most every 3000 ms with no minimum distance, so the cached fix
    		// refreshes even when the device is still.
    		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000 ,0 , mLocationListener);
    		mLocationManager.addGpsStatusListener(mGpsListener);
    	}
    }

    /**
     * Any exception from unregistering is printed and swallowed, so callers get no signal of
     * failure.
     */
    public void endGpsListen()
    {
    	try
    	{
    		mLocationManager.removeGpsStatusListener(mGpsListener);
        	mLocationManager.removeUpdates(mLocationListener);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Asks the GPS provider to drop its aiding data. true only means sendExtraCommand returned
     * without throwing; its own boolean result is not read.
     */
    public boolean deleteAidingData()
    {
    	boolean result = false;
    	mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    	if (mLocationManager != null)
    	{
    		try
        	{
    				mLocationManager.sendExtraCommand(mLocationManager.GPS_PROVIDER, "delete_aiding_data", null);
    				result = true;
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		result = false;
        	}
    	}
    	else
    	{
    		Log.i(TAG, "Locationmanager is null");
    	}
    	return result;
    }
    
    /**
     * Same pattern as deleteAidingData with the force_xtra_injection command; false comes only
     * from an exception or a null LocationManager.
     */
    public boolean forceXtraInjection()
    {
    	boolean result = false;
    	mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
    	if (mLocationManager != null)
    	{
    		try
        	{
        		mLocationManager.sendExtraCommand(mLocationManager.GPS_PROVIDER, "force_xtra_injection", null);
        		result = true;
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		result = false;
        	}
    	}
    	else
    	{
    		Log.i(TAG, "Locationmanager is null");
    	}
    	return result;
    }
    
}
