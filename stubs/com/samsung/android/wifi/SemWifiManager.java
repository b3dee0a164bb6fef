// Stand-in for the vendor firmware's Wi-Fi service type; the code only casts to it and calls it by reflection.
package com.samsung.android.wifi;

public class SemWifiManager {
}
