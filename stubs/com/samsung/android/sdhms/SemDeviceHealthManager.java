package com.samsung.android.sdhms;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the firmware's device-health service client. The service that records battery
 * history is part of the phone's firmware and is not present here, so it has no history to give:
 * both queries answer with an empty list.
 */
public class SemDeviceHealthManager {

    public List<SemBatteryStats> getBatteryStats(int userId, long startTime, long endTime, boolean merge) {
        return new ArrayList<>();
    }

    public List<SemBatteryEventHistory> getBatteryEventHistory(int userId, long endTime, int eventType) {
        return new ArrayList<>();
    }
}
