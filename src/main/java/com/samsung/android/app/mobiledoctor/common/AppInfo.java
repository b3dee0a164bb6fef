/*
 * Plain holder for one application's details, such as name, package, version, icon, sizes, usage
 * figures and permissions, kept mostly as preformatted strings in public fields with no behaviour.
 */
package com.samsung.android.app.mobiledoctor.common;

import android.graphics.drawable.Drawable;

public class AppInfo {

    public String appName;
    public String cacheSize;
    public String cpu_usage;
    public String dataSize;
    public String date;
    public boolean thirdParty;
    public String time;
    public String version;
    public String packageName;

    public String memory_usage;
    public String net_usage;
    public Drawable appIcon;
    public String errorType;
    public String[] permissions;
}
