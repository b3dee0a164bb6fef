// Stand-in for the vendor firmware's sensor hub event: carries the event values.
package com.samsung.android.sensorhub;

public class SensorHubEvent {
    public float[] values;
}
