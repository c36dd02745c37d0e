/*
 * Operations that a bound box service offers: starting, stopping and restarting scans, and setting
 * the scan duration. It can also answer connection and sync queries for each mailbox and run
 * commands such as opening a box, setting tag authorizations and retrieving a hash, status or
 * logs. Mailboxes are addressed by their id string, and every command method returns void.
 */
package com.pelbevik.android.common.bluetooth;

import com.pelbevik.android.common.rest.model.ReceiveCode;
import com.pelbevik.android.common.rest.model.TagAuthorization;

import java.util.List;

public interface ILeBoxService {

    List<String> getDevices();

    void startScan();

    void stopScan();

    void restartScan();

    boolean isDeviceConnected(String mailboxId);

    boolean isScanning();

    boolean isSyncing(String mailboxId);

    void openBox(final String mailboxId, ReceiveCode code);

    void setTagAuthorization(final String mailboxId, final List<TagAuthorization> auths);

    void setTagAuthorization(final String mailboxId, final TagAuthorization auth);

    void clearAll();

    void retrieveHash(String mailboxId );

    void getLogById(String mailboxId, Integer start);

    void setScanDuration(int scanTimeoutMillis);

    void getStatus(String mailboxId);

    void getLog(String mailboxId, short blockNum);

}
