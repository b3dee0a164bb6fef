package com.samsung.android.app.mobiledoctor;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's activity service where Robolectric's lacks: each running process's memory, its total PSS in KB
 * by pid, as -Drunning gives it (AutoInputs.device); none for another process. robolectric.properties gives it to
 * the tests and the start command alike.
 */
@Implements(ActivityManager.class)
public class DeviceProcessShadow extends ShadowActivityManager {
    static final Map<Integer, Integer> sPssKb = new HashMap<>();

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            infos[i].otherPss = sPssKb.getOrDefault(pids[i], 0);
        }
        return infos;
    }
}
