package com.samsung.android.app.mobiledoctor;

import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * The device's telephony where Robolectric's lacks: as a phone does, it reports its signal strength (-Dsim.signal,
 * AutoInputs.device) to a listener of signal strengths when it registers, on any of its telephony managers, through
 * the listener's own callback, on the looper that the listener was made on; none when the device has none.
 * robolectric.properties gives it to the tests and the start command alike.
 */
@Implements(TelephonyManager.class)
public class DeviceTelephonyShadow extends ShadowTelephonyManager {
    static SignalStrength sSignal;

    @Implementation
    @Override
    protected void listen(PhoneStateListener listener, int flags) {
        super.listen(listener, flags);
        if ((flags & PhoneStateListener.LISTEN_SIGNAL_STRENGTHS) == 0 || sSignal == null) return;
        try {
            listener.callback.onSignalStrengthsChanged(sSignal);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
