/*
 * Defines a Binder IPC interface with two calls and its two-sided marshalling. Stub is the service
 * side, where onTransact checks the interface token, reads arguments by transaction code, calls
 * the implementation and writes the reply. Proxy is the client side and writes the same arguments
 * in the same order before transact, then reads the reply. asInterface returns the in-process Stub
 * when one is attached to the binder and otherwise wraps it in a Proxy. Default is a no-op
 * implementation that returns false and a null binder.
 */
package com.samsung.android.app.mobiledoctor;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IGdNormalUserInterface extends IInterface {

    String DESCRIPTOR = "com.samsung.android.app.mobiledoctor.IGdNormalUserInterface";

    abstract class Stub extends Binder implements IGdNormalUserInterface {
        /**
         * Codes 1 and 2 are FIRST_CALL_TRANSACTION plus 0 and 1. Both sides must use the same
         * values.
         */
        static final int TRANSACTION_basicTypes = 1;
        static final int TRANSACTION_createLog = 2;

        public static IGdNormalUserInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local object is found only when the binder is a Stub in this process, because the
            // Stub constructor attaches it under DESCRIPTOR.
            if (iin == null || !(iin instanceof IGdNormalUserInterface)) {
                return new Proxy(obj);
            }
            return (IGdNormalUserInterface) iin;
        }

        @Override
        public boolean onTransact(int transactionReceived, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (transactionReceived >= IBinder.FIRST_CALL_TRANSACTION && transactionReceived <= IBinder.LAST_CALL_TRANSACTION) {
                // enforceInterface throws SecurityException when the token written by the caller's
                // writeInterfaceToken does not equal DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
            }
            if (transactionReceived == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (transactionReceived) {
                case TRANSACTION_basicTypes:
                    // Arguments are read in exactly the order Proxy.basicTypes writes them, and
                    // the boolean travels as an int where non-zero means true. Reordering either
                    // side corrupts every later value.
                    basicTypes(data.readInt(), data.readLong(), data.readInt() != 0, data.readFloat(), data.readDouble(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_createLog:
                    boolean result = createLog(data.readInt() != 0);
                    reply.writeNoException();
                    // The result goes back as 1 or 0, after the no-exception marker that
                    // Proxy.createLog reads first.
                    reply.writeInt(result ? 1 : 0);
                    return true;
            }
            // Unknown codes go to Binder's default handling.
            return super.onTransact(transactionReceived, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IGdNormalUserInterface {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(anInt);
                    data.writeLong(aLong);
                    data.writeInt(aBoolean ? 1 : 0);
                    data.writeFloat(aFloat);
                    data.writeDouble(aDouble);
                    data.writeString(aString);
                    mRemote.transact(TRANSACTION_basicTypes, data, reply, 0);
                    // readException rethrows an exception the remote side wrote into the reply,
                    // and otherwise returns silently.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both pooled parcels even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean createLog(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(enable ? 1 : 0);
                    mRemote.transact(TRANSACTION_createLog, data, reply, 0);
                    reply.readException();
                    // Read only after readException, which matches the order onTransact writes the
                    // reply.
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }
        }

        public Stub() {
            // Attaching under DESCRIPTOR is what lets asInterface return this object directly for
            // in-process callers.
            attachInterface(this, DESCRIPTOR);
        }
    }

    void basicTypes(int anInt, long aLong, boolean aBoolean,
                    float aFloat, double aDouble, String aString) throws RemoteException;

    boolean createLog(boolean enable) throws RemoteException;

    /**
     * Calls do nothing: createLog reports false, and asBinder returns null, so no transactions can
     * reach it.
     */
    class Default implements IGdNormalUserInterface {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean,
                               float aFloat, double aDouble, String aString) throws RemoteException {
        }

        @Override
        public boolean createLog(boolean enable) throws RemoteException {
            return false;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
