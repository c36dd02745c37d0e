/*
 * Checks that asking ParseUtil for the pro device token registers this installation with a local
 * Parse server started by ParseStandIn. The token observable emits null, and the saved
 * installation record has device type "android" and only the "news" channel. The server is stopped
 * in a finally block, so a failed assertion does not leave it running.
 */
package com.pelbevik.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.parse.Parse;
import com.pelbevik.android.pro.AppTest;
import com.pelbevik.stubs.ParseStandIn;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ParseUtilTest extends AppTest {

    @Test
    public void proDeviceTokenSavesTheInstallationSubscribedToNews() throws Exception {
        ParseStandIn parse = ParseStandIn.start();
        try {
            // Parse is pointed at the local server's URL before subscribing, so the installation
            // the test reads back is the one saved on that server.
            Parse.initialize(new Parse.Configuration.Builder(context)
                    .applicationId("courier-app").clientKey("courier-key").server(parse.url()).build());
            final List<String> tokens = new ArrayList<>();
            ParseUtil.GET_PRO_DEVICE_TOKEN.subscribe(tokens::add);
            // waitUntil runs the main looper until the subscriber has received a value; only the
            // first one is checked.
            waitUntil(() -> !tokens.isEmpty());

            assertNull(tokens.get(0));
            JsonObject installation = parse.installation(ParseUtil.getInstallationId());
            assertEquals("android", installation.get("deviceType").getAsString());
            JsonArray news = new JsonArray();
            news.add("news");
            assertEquals(news, installation.get("channels"));
        } finally {
            parse.stop();
        }
    }
}
