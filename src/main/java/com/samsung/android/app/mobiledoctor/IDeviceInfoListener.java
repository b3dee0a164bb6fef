package com.samsung.android.app.mobiledoctor;

import com.samsung.android.app.mobiledoctor.core.GDBundle;

import java.util.List;

/**
 * Receives the device identity reports that DeviceInfoManager, FOTAVersionChecker and
 * GdSvcAgentChecker collect in the background.
 */
public interface IDeviceInfoListener {
    void OnDeviceInfoCompleted(String deviceInfo, String smartManagerVersion, int hint);
    void OnAppInfoCompleted(List<GDBundle> appInfoList, int hint);
    void OnBigDataCompleted(String bigData, int hint);
    void OnFotaInfoCompleted(String fotaUpdate, int hint);
    void OnSvcAgentInfoCompleted(String sgdType, String sgdChangeList, int hint);
}
