package ring;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ring's companion app (not rebuilt): answers the app's ring status and command
 * broadcasts with the status and the reply texts that the test or the start command sets, keyed by
 * the command code the app sends. A command without a reply gets no answer.
 */
public class RingCompanion extends BroadcastReceiver {
    static final String PREFIX = "com.samsung.android.app.mobiledoctor.";

    public String status = "OK";
    public final Map<String, String> replies = new HashMap<>();

    public static RingCompanion install(Context context) {
        RingCompanion companion = new RingCompanion();
        IntentFilter filter = new IntentFilter(PREFIX + "RING_REQ_CMD");
        filter.addAction(PREFIX + "RING_BT_STATUS_REQ");
        context.registerReceiver(companion, filter, Context.RECEIVER_EXPORTED);
        return companion;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ((PREFIX + "RING_BT_STATUS_REQ").equals(intent.getAction())) {
            context.sendBroadcast(new Intent(PREFIX + "RING_BT_STATUS_RES").putExtra("msg", status));
            return;
        }
        String reply = replies.get(intent.getStringExtra("msg"));
        if (reply != null) {
            context.sendBroadcast(new Intent(PREFIX + "RING_RES_CMD").putExtra("msg", reply));
        }
    }
}
