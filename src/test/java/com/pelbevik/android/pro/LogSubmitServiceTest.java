/*
 * Runs LogSubmitService on box logs and checks what reaches the backend and what stays in the
 * local LogValueStore. Each log is a PelbeVikLog protobuf body followed by a status short, tagged
 * with NFC as its source and 12345 as its mailbox. submit hands the logs to the service in an
 * intent and waits until the service stops itself. Stored entries are keyed log-<mailbox>:<id>,
 * and storedKeys reads them back to show what is still waiting after a run.
 */
package com.pelbevik.android.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelbevik.android.common.box.command.Communication;
import com.pelbevik.android.common.box.response.Log;
import com.pelbevik.android.common.log.LogSubmitService;
import com.pelbevik.android.common.log.LogValueStore;
import com.pelbevik.proto.LogProtos;

import org.junit.Test;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

public class LogSubmitServiceTest extends AppTest {

    /**
     * A GET_LOG answer of the box, as the executor hands it on: the body and the OK status.
     */
    private static Log boxLog(byte[] body) {
        // The buffer is two bytes longer than the body, so the status short, 0 for OK, fits right
        // after it.
        Log log = new Log(ByteBuffer.allocate(body.length + 2).put(body).putShort((short) 0).array());
        log.setSource(Communication.NFC);
        log.setMailboxId("12345");
        return log;
    }

    private static Log boxLog(int id) {
        // The body encodes only the given id.
        return boxLog(LogProtos.PelbeVikLog.newBuilder().setId(id).build().toByteArray());
    }

    private void submit(Log... logs) throws Exception {
        runLogSubmitService(new Intent(context, LogSubmitService.class)
                .putParcelableArrayListExtra("logs", new ArrayList<>(Arrays.asList(logs))));
    }

    private String[] storedKeys() {
        LogValueStore store = LogValueStore.getDefaultStore(context);
        // Reads up to 10 keys and closes the store before returning them.
        String[] keys = store.keys(10);
        store.close();
        return keys;
    }

    @Test
    public void logsAreStoredAndPostedPerSourceAndMailbox() throws Exception {
        submit(boxLog(1), boxLog(2));
        // Both logs are posted under their ids in order, and log 2's source is recorded as "nfc".
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(backend.mailboxes.get("12345").logs.keySet()));
        assertEquals("nfc", backend.mailboxes.get("12345").logSources.get(2));

        // The next run finds them on the server and drops them here.
        submit();
        assertEquals(0, storedKeys().length);
    }

    @Test
    public void logsTheServerHasAreDroppedAndTheOthersPosted() throws Exception {
        // The server already holds log 5 with an empty body, and that value stays "", so the log
        // is not posted again and is dropped from the store. Logs 6 and 7 are posted and stay
        // stored until a later run finds them on the server.
        backend.mailboxes.get("12345").logs.put(5, "");
        submit(boxLog(5), boxLog(6), boxLog(7));
        assertEquals(Arrays.asList(5, 6, 7), new ArrayList<>(backend.mailboxes.get("12345").logs.keySet()));
        assertEquals("", backend.mailboxes.get("12345").logs.get(5));
        assertArrayEquals(new String[]{"log-12345:6", "log-12345:7"}, storedKeys());
    }

    @Test
    public void offlineNothingIsPostedAndTheLogsAreKept() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        submit(boxLog(1));
        // Offline, the backend receives nothing and log 1 stays in the store for a later run.
        assertEquals(0, backend.mailboxes.get("12345").logs.size());
        assertArrayEquals(new String[]{"log-12345:1"}, storedKeys());
    }

    @Test
    public void storeThatCannotOpenLetsTheServiceEnd() throws Exception {
        // A store file holding only "{" keeps the store from opening. The service must still stop
        // so that submit returns, and nothing is posted.
        Files.write(new File(context.getFilesDir(), "logs-1445687177.snappydb.json").toPath(),
                "{".getBytes(StandardCharsets.UTF_8));
        submit(boxLog(1));
        assertEquals(0, backend.mailboxes.get("12345").logs.size());
    }

    @Test
    public void logWhoseBodyDoesNotDecodeIsNotStored() throws Exception {
        // A body of two 0xff bytes does not decode as a log, so only log 3 is stored.
        submit(boxLog(new byte[]{(byte) 0xff, (byte) 0xff}), boxLog(3));
        assertArrayEquals(new String[]{"log-12345:3"}, storedKeys());
    }
}
