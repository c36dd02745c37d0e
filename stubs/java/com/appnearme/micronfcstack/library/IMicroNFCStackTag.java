// Stand-in for the MicroNFCStack library, which no registry serves.
package com.appnearme.micronfcstack.library;

public interface IMicroNFCStackTag {
    void registerEventsListener(IMicroNFCStackTagEvents listener);

    boolean isConnected();

    void send(byte[] data);
}
