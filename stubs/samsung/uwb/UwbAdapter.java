// Stand-in for the vendor firmware's UWB adapter: asks the platform android.uwb.UwbManager whether UWB is on.
package samsung.uwb;

import android.content.Context;
import android.uwb.UwbManager;

public class UwbAdapter {
    private final UwbManager mManager;

    private UwbAdapter(UwbManager manager) {
        mManager = manager;
    }

    public static UwbAdapter getUwbAdapter(Context context) {
        return new UwbAdapter(context.getSystemService(UwbManager.class));
    }

    public boolean isEnabled() {
        return mManager != null && mManager.isUwbEnabled();
    }
}
