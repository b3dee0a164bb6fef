/*
 * Receives GDHostMessage objects; ServerChannel registers implementations per WHAT string.
 */
package com.samsung.android.app.mobiledoctor.core;

public interface IHostNotificationListener {	
	void onHostMessageReceived(GDHostMessage msg);
}
