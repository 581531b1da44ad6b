package com.alrelin.android.sender0aar;

/**
 * A receiver's QR code, resolved: its name, and the address to reach it by.
 */
public class QrCodeResBean {
    private final String receiverName;
    private final String ipAddress;

    public QrCodeResBean(String receiverName, String ipAddress) {
        this.receiverName = receiverName;
        this.ipAddress = ipAddress;
    }

    public String getReceiverName() {
        return receiverName;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
