// Stand-in for the MicroNFCStack library, which no registry serves.
package com.appnearme.micronfcstack.library;

public interface IMicroNFCStackTagEvents {
    void onSent(boolean success);

    void onReceived(byte[] data);

    void onDisconnect();
}
