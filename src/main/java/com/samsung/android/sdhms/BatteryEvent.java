package com.samsung.android.sdhms;

/**
 * One BATTERY_EVENT_HISTORY row: an event of the given type and value at update_time. Type -1
 * marks a packed event whose value holds every type's field.
 */
class BatteryEvent {
    int id;
    long time;
    int type;
    int value;

    BatteryEvent(int id, long time, int type, int value) {
        this.id = id;
        this.time = time;
        this.type = type;
        this.value = value;
    }
}
