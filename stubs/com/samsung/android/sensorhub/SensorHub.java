// Stand-in for the vendor firmware's sensor hub handle (type only).
package com.samsung.android.sensorhub;

public class SensorHub {
}
