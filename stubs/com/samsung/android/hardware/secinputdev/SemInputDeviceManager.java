// Stand-in for the vendor firmware's input device service: no command gets a reply.
package com.samsung.android.hardware.secinputdev;

public class SemInputDeviceManager {
    public String runEmergency(int devId, String cmd) {
        return null;
    }
}
