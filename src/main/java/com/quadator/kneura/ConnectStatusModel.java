package com.quadator.kneura;

/**
 * Holds the cast icon's drawable id and tells the registered callback when it changes.
 */
public class ConnectStatusModel {
    private int mConnectionId = R.drawable.cast_unselected;
    private IConnectionStatusCallback mCallback;

    public void setConnectionId(int connectionId) {
        mConnectionId = connectionId;
        if (mCallback != null) {
            mCallback.onConnectionStatusChange();
        }
    }

    public int getConnectionId() {
        return mConnectionId;
    }

    public void setConnectionStatusCallback(IConnectionStatusCallback callback) {
        mCallback = callback;
    }

    public void removeConnectionStatusCallback() {
        mCallback = null;
    }
}
