// Stand-in for the MicroNFCStack library, which no registry serves.
package com.appnearme.micronfcstack.library;

public interface IMicroNFCStackEvents {
    void onTagConnected(IMicroNFCStackTag tag);
}
