// Stand-in for the vendor firmware's sensor hub listener interface.
package com.samsung.android.sensorhub;

public interface SensorHubEventListener {
    void onGetSensorHubData(SensorHubEvent event);
}
