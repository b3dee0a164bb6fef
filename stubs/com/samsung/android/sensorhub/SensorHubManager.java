// Stand-in for the vendor firmware's sensor hub service: no hub is present, so no listener is registered.
package com.samsung.android.sensorhub;

public class SensorHubManager {
    public SensorHub getDefaultSensorHub(int type) {
        return null;
    }

    public boolean registerListener(SensorHubEventListener listener, SensorHub sensor, int rate) {
        return false;
    }

    public void unregisterListener(SensorHubEventListener listener, SensorHub sensor) {
    }
}
