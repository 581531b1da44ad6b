/*
 * Listener contract: one call reports a chosen receiver with its address and file-share flag, the
 * other a removal.
 */
package com.quadator.kneura;

public interface IDeviceSelectCallback {
    void onDeviceSelected(String receiverName, String receiverIpAddress, Boolean fileShareEnabled);
    void onHomeFragmentRemoved();
}
