/*
 * Robolectric tests of shared library code. They cover the JSON envelope readers of FlatMapFunc
 * and ResponseConverter, StatusBox parsing of a BLE frame, a Parcel round trip of
 * PelbeVikDroppoint, and RawResourceXmlParser filling annotated fields from XML. Each test builds
 * its input in memory, so no network, box or resource file is involved.
 */
package com.pelbevik.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Parcel;

import com.google.gson.JsonParser;
import com.pelbevik.android.common.box.StatusBox;
import com.pelbevik.android.common.box.command.Communication;
import com.pelbevik.android.common.model.PelbeVikDroppoint;
import com.pelbevik.android.common.rest.converter.ResponseConverter;
import com.pelbevik.android.common.rest.error.ResponseException;
import com.pelbevik.android.common.rx.FlatMapFunc;
import com.pelbevik.android.common.xml.RawResourceXmlParser;
import com.pelbevik.android.common.xml.XmlRootTag;
import com.pelbevik.android.common.xml.XmlTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import retrofit.converter.ConversionException;
import retrofit.mime.TypedByteArray;
import rx.observers.TestSubscriber;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

    /**
     * Parses the JSON text and passes the single element through the flatMap function under test.
     * It returns the TestSubscriber that received the emitted values or the error.
     */
    private static <T> TestSubscriber<T> read(String json, rx.functions.Func1<com.google.gson.JsonElement, rx.Observable<T>> func) {
        TestSubscriber<T> subscriber = new TestSubscriber<>();
        rx.Observable.just(JsonParser.parseString(json)).flatMap(func).subscribe(subscriber);
        return subscriber;
    }

    @Test
    public void responsesAreReadFromTheirEnvelope() {
        read("{\"status\":\"success\",\"response\":{\"result\":\"42\"}}", FlatMapFunc.getTypedResponse(Integer.class))
                .assertValue(42);
        // A null result read as an array gives an empty list, not null.
        read("{\"status\":\"success\",\"response\":{\"result\":null}}", FlatMapFunc.getTypedArrayResponse(String.class))
                .assertValue(new ArrayList<String>());

        // A "fail" status becomes a FUNCTIONAL ResponseException whose message is the envelope's
        // error_message.
        TestSubscriber<Integer> failed = read("{\"status\":\"fail\",\"error\":{\"error_message\":\"Unknown parcel\"}}",
                FlatMapFunc.getTypedResponse(Integer.class));
        ResponseException error = (ResponseException) failed.getOnErrorEvents().get(0);
        assertEquals(ResponseException.Kind.FUNCTIONAL, error.getKind());
        assertEquals("Unknown parcel", error.getMessage());

        // An envelope with a success status but no response object fails as JSON_PARSING instead
        // of emitting a value.
        ResponseException malformed = (ResponseException) read("{\"status\":\"success\"}",
                FlatMapFunc.getTypedResponse(Integer.class)).getOnErrorEvents().get(0);
        assertEquals(ResponseException.Kind.JSON_PARSING, malformed.getKind());

        // ResponseConverter checks the status as well: a body whose status is fail is rejected
        // even though it carries a result.
        try {
            new ResponseConverter().fromBody(new TypedByteArray("application/json",
                    "{\"status\":\"fail\",\"response\":{\"result\":\"42\"}}".getBytes(StandardCharsets.UTF_8)), String.class);
            fail("a fail status was read as a result");
        } catch (ConversionException expected) {
        }
    }

    @Test
    public void statusBoxReadsABleFrame() {
        // The body is 2+1+4+4+4+2 = 17 bytes, exactly the allocated size. The values 1250 and 21
        // come back below as weight and temperature, and the closing short is 0.
        byte[] body = ByteBuffer.allocate(17).putShort((short) 3).put((byte) 1).putInt(1250).putInt(21)
                .putInt(1700000000).putShort((short) 0).array();
        // The frame is a leading byte equal to the body length, 17, followed by the body, 18 bytes
        // in all.
        byte[] frame = ByteBuffer.allocate(18).put((byte) 17).put(body).array();
        StatusBox status = StatusBox.from(Communication.BLE, frame);
        assertNull(status.getErrorMessage());
        assertTrue(status.isOpen());
        assertEquals(1250, status.getWeight());
        assertEquals(21, status.getTemperature());

        // Writing 5 into byte 17, the low byte of the closing short, makes that short non-zero.
        // StatusBox reports this as the generic error message.
        byte[] failed = Arrays.copyOf(frame, 18);
        failed[17] = 5;
        assertEquals("An unexpected error occurred", StatusBox.from(Communication.BLE, failed).getErrorMessage());

        // A frame cut to 10 bytes, and an empty array too, read as an interrupted communication
        // instead of throwing.
        assertEquals("Communication has been interrupted",
                StatusBox.from(Communication.BLE, Arrays.copyOf(frame, 10)).getErrorMessage());
        assertEquals("Communication has been interrupted", StatusBox.from(Communication.BLE, new byte[0]).getErrorMessage());
    }

    @Test
    public void droppointTravelsInAParcel() {
        PelbeVikDroppoint droppoint = PelbeVikDroppoint.create(7, "FR", "Central", "1 rue A", "", "");
        // The droppoint is written and read back from position 0 of the same Parcel. Equality
        // checks the round trip, and Country() checks that the country came back.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(droppoint, 0);
        parcel.setDataPosition(0);
        PelbeVikDroppoint copy = parcel.readParcelable(PelbeVikDroppoint.class.getClassLoader());
        assertEquals(droppoint, copy);
        assertEquals("FR", copy.Country());
    }

    @XmlRootTag("config")
    public static class Conf {
        @XmlTag("server.host")
        public String host;
        @XmlTag("server.port")
        public String port;
        @XmlTag("name")
        public String name;
    }

    @Test
    public void configurationIsReadFromARawXmlFile() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // This Resources subclass serves the XML from memory: resource id 1 gets a name element
        // with text, and any other id gets an empty one.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                String name = id == 1 ? "<name>Courier fleet north</name>" : "<name></name>";
                return new ByteArrayInputStream(("<config><server><host>box.example.org</host><port>8443</port></server>"
                        + name + "</config>").getBytes(StandardCharsets.UTF_8));
            }
        };
        // Wraps the application so that resources asked of this context are the in-memory ones
        // above.
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };

        Conf conf = new RawResourceXmlParser().parse(context, 1, Conf.class);
        assertEquals("box.example.org", conf.host);
        assertEquals("8443", conf.port);
        assertEquals("Courier fleet north", conf.name);

        // An empty element sets nothing, and the fields after it are still set.
        conf = new RawResourceXmlParser().parse(context, 2, Conf.class);
        assertEquals("box.example.org", conf.host);
        assertEquals("8443", conf.port);
        assertNull(conf.name);
    }
}
