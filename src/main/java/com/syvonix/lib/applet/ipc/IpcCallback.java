/*
 * A reply channel between processes. The caller passes an IpcCallback, often an
 * IpcCallbackListener, to the other side. There a Proxy turns each method into one binder
 * transaction, and the caller's Stub unpacks it into a local call. Proxy and Stub must agree on
 * the transaction numbers and the parcel layout: the interface token first, then an int for the
 * two methods that carry a code, then a string for every method except onCancel. asInterface uses
 * a proxy only when the binder belongs to another process.
 */
package com.syvonix.lib.applet.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Answers one call across processes; the binder interface that src/main/aidl's IpcCallback.aidl
 * declares (same methods, same transaction order), written by hand because aidl can give it no
 * default methods and no nested class. Only onSuccess must be handled: onError reaches onFailure
 * and onResult reaches onSuccess unless overridden, and {@link IpcCallbackListener} leaves every
 * answer optional.
 */
public interface IpcCallback extends IInterface {

    void onSuccess(String result) throws RemoteException;

    default void onFailure(int code, String error) throws RemoteException {
    }

    default void onCancel() throws RemoteException {
    }

    /**
     * Because this forwards to onFailure, a callback that overrides only onFailure still receives
     * errors.
     */
    default void onError(int code, String message) throws RemoteException {
        onFailure(code, message);
    }

    /** A result that is neither success nor failure, as JSON (a licence check's outcome). */
    default void onResult(String result) throws RemoteException {
        onSuccess(result);
    }

    /** A callback that handles only the answers it overrides. */
    abstract class IpcCallbackListener extends Stub {
        @Override
        public void onSuccess(String result) {
        }
    }

    /** The receiving side: a binder that turns each transaction into a call of this object. */
    abstract class Stub extends Binder implements IpcCallback {
        private static final String DESCRIPTOR = "com.syvonix.lib.applet.ipc.IpcCallback";
        /**
         * The numbers follow the declaration order in IpcCallback.aidl, and onTransact's range
         * check runs from onSuccess up to onResult, so they must stay consecutive.
         */
        static final int TRANSACTION_onSuccess = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onFailure = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_onCancel = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 4;

        public Stub() {
            // Attaching the interface lets queryLocalInterface hand back this object within its
            // own process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object itself in its own process, else a proxy that calls it through [obj]. */
        public static IpcCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the call skips parcelling and runs directly on the caller's
            // thread.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IpcCallback) {
                return (IpcCallback) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside the range go to Binder, so system transactions are still handled.
            if (code < TRANSACTION_onSuccess || code > TRANSACTION_onResult) {
                return super.onTransact(code, data, reply, flags);
            }
            // Data whose interface token differs from DESCRIPTOR is rejected before any field is
            // read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onSuccess:
                    onSuccess(data.readString());
                    break;
                case TRANSACTION_onFailure:
                    onFailure(data.readInt(), data.readString());
                    break;
                case TRANSACTION_onCancel:
                    onCancel();
                    break;
                case TRANSACTION_onError:
                    onError(data.readInt(), data.readString());
                    break;
                // After the range check only onResult's code can reach here, for example
                // FIRST_CALL_TRANSACTION + 4.
                default:
                    onResult(data.readString());
                    break;
            }
            // Lets the proxy's readException return normally once the handler has run.
            reply.writeNoException();
            return true;
        }

        /** The sending side: each call is one transaction to the remote callback. */
        private static class Proxy implements IpcCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onSuccess(String result) throws RemoteException {
                transact(TRANSACTION_onSuccess, null, result);
            }

            @Override
            public void onFailure(int code, String error) throws RemoteException {
                transact(TRANSACTION_onFailure, code, error);
            }

            @Override
            public void onCancel() throws RemoteException {
                transact(TRANSACTION_onCancel, null, null);
            }

            @Override
            public void onError(int code, String message) throws RemoteException {
                transact(TRANSACTION_onError, code, message);
            }

            @Override
            public void onResult(String result) throws RemoteException {
                transact(TRANSACTION_onResult, null, result);
            }

            /** Writes the code (when the method has one), then the text, as onTransact reads them. */
            private void transact(int transaction, Integer code, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null code writes no int, as for onSuccess, onCancel and onResult, which
                    // matches what onTransact reads for them.
                    if (code != null) {
                        data.writeInt(code);
                    }
                    // onCancel sends only the token, so its text argument is never written.
                    if (transaction != TRANSACTION_onCancel) {
                        data.writeString(text);
                    }
                    // Flags 0 make the call synchronous: the caller waits until the remote handler
                    // returns.
                    remote.transact(transaction, data, reply, 0);
                    // Rethrows on this side an exception that the remote side wrote into the
                    // reply.
                    reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
