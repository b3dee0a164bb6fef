/*
 * Binder interface for a listener that receives five one-way callbacks: ready, start with a total
 * stage count, progress with a stage and report, completion with a flag and report, and an error
 * code. Stub is the receiving side. asInterface returns the local object when the binder lives in
 * the same process, and otherwise wraps it in a Proxy. Proxy writes the descriptor token and
 * arguments into a Parcel and sends them with FLAG_ONEWAY. Stub.onTransact checks the token, reads
 * the arguments in the same order and calls the matching method. Both sides must agree on the
 * codes and on the argument order.
 */
package com.sec.android.app.sysscope.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISysScopeListener extends IInterface {
    void onComplete(boolean isRooting, String report) throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    void onProgress(int curStage, String report) throws RemoteException;

    void onReady() throws RemoteException;

    void onStart(int totalStage) throws RemoteException;

    abstract class Stub extends Binder implements ISysScopeListener {
        /**
         * Written as the interface token by every Proxy call, checked by enforceInterface, and
         * returned for INTERFACE_TRANSACTION queries.
         */
        private static final String DESCRIPTOR = "com.sec.android.app.sysscope.service.ISysScopeListener";
        /**
         * These codes do not follow declaration order; Proxy and onTransact share these constants,
         * so changing a value changes the protocol on both sides.
         */
        static final int TRANSACTION_onComplete = 4;
        static final int TRANSACTION_onError = 5;
        static final int TRANSACTION_onProgress = 3;
        static final int TRANSACTION_onReady = 1;
        static final int TRANSACTION_onStart = 2;

        private static class Proxy implements ISysScopeListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onReady() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // With a null reply and FLAG_ONEWAY, transact returns without waiting for the
                    // remote method to run, and nothing is sent back.
                    this.mRemote.transact(TRANSACTION_onReady, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            public void onStart(int totalStage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(totalStage);
                    this.mRemote.transact(TRANSACTION_onStart, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onProgress(int curStage, String report) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(curStage);
                    _data.writeString(report);
                    this.mRemote.transact(TRANSACTION_onProgress, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onComplete(boolean isRooting, String report) throws RemoteException {
                // The boolean is sent as an int, 1 for true and 0 for false; the receiver treats
                // any nonzero value as true.
                int i = 0;
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (isRooting) {
                        i = 1;
                    }
                    _data.writeInt(i);
                    _data.writeString(report);
                    this.mRemote.transact(TRANSACTION_onComplete, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onError(int errorCode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(errorCode);
                    this.mRemote.transact(TRANSACTION_onError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, so
            // same-process callers skip the Proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISysScopeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A non-null result that is not an ISysScopeListener is also wrapped in a Proxy, not
            // cast.
            if (iin == null || !(iin instanceof ISysScopeListener)) {
                return new Proxy(obj);
            }
            return (ISysScopeListener) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The flag starts true and is cleared only when the int read for onComplete is 0.
            boolean _arg0 = true;
            switch (code) {
                case TRANSACTION_onReady /*1*/:
                    data.enforceInterface(DESCRIPTOR);
                    onReady();
                    return true;
                case TRANSACTION_onStart /*2*/:
                    data.enforceInterface(DESCRIPTOR);
                    onStart(data.readInt());
                    return true;
                case TRANSACTION_onProgress /*3*/:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads must follow Proxy's write order, stage before report; swapping them
                    // would misread the Parcel.
                    onProgress(data.readInt(), data.readString());
                    return true;
                case TRANSACTION_onComplete /*4*/:
                    data.enforceInterface(DESCRIPTOR);
                    if (data.readInt() == 0) {
                        _arg0 = false;
                    }
                    onComplete(_arg0, data.readString());
                    return true;
                case TRANSACTION_onError /*5*/:
                    data.enforceInterface(DESCRIPTOR);
                    onError(data.readInt());
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Any other code is passed on to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
