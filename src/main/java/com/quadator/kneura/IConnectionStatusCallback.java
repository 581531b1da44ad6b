/*
 * Told of connection status changes and of the enable and ping API responses.
 */
package com.quadator.kneura;

public interface IConnectionStatusCallback {
    void onConnectionStatusChange();
    void onResponseEnableAPI(String response);
    void onResponsePingAPI(String response);
}
