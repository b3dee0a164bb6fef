package com.samsung.android.app.mobiledoctor.control;

import com.samsung.android.app.mobiledoctor.core.GDHostMessage;

import java.io.File;

/**
 * An asset file that the host pushed to the device, named by the host's download-complete message
 * with the same keys as the request (MobileDoctorBaseActivity.downloadGdAsset).
 */
public class GdAsset {
	private final String mName;
	private final File mFile;

	public GdAsset(GDHostMessage msg) {
		mName = msg.getString("GDASSET_NAME", "");
		mFile = new File(msg.getString("DESTINATION_DIR", ""), mName);
	}

	public String getName() {
		return mName;
	}

	public File getFile() {
		return mFile;
	}

	public boolean isExist() {
		return mFile.isFile();
	}
}
