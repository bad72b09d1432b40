/*
 * JUnit tests for the LinkSquareAPI singleton. Each test runs between Initialize and Close. They
 * cover connecting and closing, the shape of scan frames, checks on settings input, and event
 * delivery. Event delivery includes calling the private Callback by reflection. Because
 * getInstance hands every test the same object, state left behind by one test can reach the next.
 */
package com.seldalor.linksquareapi;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LinkSquareAPITest {

    /**
     * The ID is 26 characters long, and connectAndClose expects a 25-character ID to be rejected.
     */
    private static final String ID = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private final LinkSquareAPI api = LinkSquareAPI.getInstance();

    @Before
    public void initialize() {
        assertEquals(LinkSquareAPI.RET_OK, api.Initialize());
    }

    @After
    public void close() {
        api.Close();
    }

    /**
     * A failure must both return RET_ERR and leave a non-empty error message.
     */
    private void assertFails(int result) {
        assertEquals(LinkSquareAPI.RET_ERR, result);
        assertFalse(api.GetLSError().isEmpty());
    }

    @Test
    public void connectAndClose() {
        assertEquals(LinkSquareAPI.RET_OK, api.Connect(ID, 60));
        assertTrue(api.IsConnected());
        assertEquals(LinkSquareAPI.RET_OK, api.Close());
        assertFalse(api.IsConnected());
        // A second Close fails, and after closing GetDeviceInfo is expected to return null.
        assertFails(api.Close());
        assertNull(api.GetDeviceInfo());
        assertFails(api.Connect(ID.substring(1), 60));
        assertFails(api.Connect(ID, 9));
    }

    @Test
    public void scan() {
        api.Connect(ID, 60);
        List<LSFrame> frames = new ArrayList<>();
        // The first Scan argument is expected back as lightSource on every frame, and frames are
        // numbered from 1 with 16 values each.
        int count = api.Scan(3, 0, frames);
        assertEquals(frames.size(), count);
        for (int i = 0; i < count; i++) {
            LSFrame frame = frames.get(i);
            assertEquals(i + 1, frame.frameNo);
            assertEquals(16, frame.data.length);
            assertEquals(16, frame.raw_data.length);
            assertEquals(3, frame.lightSource);
        }
        List<LSFrame> dark = new ArrayList<>();
        assertTrue(api.DarkScan(0, dark) > 0);
        // The dark scan's first raw value must be lower than the lit scan's first raw value.
        assertTrue(dark.get(0).raw_data[0] < frames.get(0).raw_data[0]);
        // Light source 5 is rejected where 3 was accepted.
        assertFails(api.Scan(5, 0, frames));
    }

    @Test
    public void settings() {
        api.Connect(ID, 60);
        assertEquals(LinkSquareAPI.RET_OK, api.SetAlias("bench"));
        LinkSquareAPI.LSDeviceInfo info = api.GetDeviceInfo();
        assertEquals("bench", info.Alias);
        assertEquals(ID, info.DeviceID);
        // A one-character alias is rejected, while "bench" was accepted.
        assertFails(api.SetAlias("b"));
        assertFails(api.ChangePassword("wrong", "secret"));
        assertEquals(LinkSquareAPI.RET_OK, api.ChangePassword("00000000", "secret"));
        assertEquals(LinkSquareAPI.RET_OK, api.FactoryReset());
        // This succeeds only if FactoryReset restored "00000000" as the password after it was
        // changed to "secret".
        assertEquals(LinkSquareAPI.RET_OK, api.ChangePassword("00000000", "00000000"));
        // The byte argument 4 is rejected and 3 accepted, after which the SSID appears in OPMode.
        assertFails(api.SetWLanInfo("lab", "pw", (byte) 4));
        assertEquals(LinkSquareAPI.RET_OK, api.SetWLanInfo("lab", "pw", (byte) 3));
        assertTrue(api.GetDeviceInfo().OPMode.contains("lab"));
    }

    @Test
    public void events() throws Exception {
        // The list is synchronized because the listener may add to it from another thread.
        List<String> events = Collections.synchronizedList(new ArrayList<String>());
        api.SetEventListener((type, value) -> events.add(type + " " + value));
        api.Connect(ID, 10);
        // The loop polls for at most 150 × 100 ms = 15 s, waiting for the timeout event after
        // Connect was given 10.
        for (int i = 0; i < 150 && events.isEmpty(); i++)
            Thread.sleep(100);
        assertFalse(api.IsConnected());
        assertEquals(Arrays.asList("Timeout 10"), events);
        events.clear();
        Method callback = LinkSquareAPI.class.getDeclaredMethod("Callback", int.class, int.class);
        callback.setAccessible(true);
        // Three codes are expected to yield only two events, Button and then Disconnected, so one
        // code must raise nothing.
        for (int code : new int[] {0, 2, 3})
            callback.invoke(api, code, 0);
        assertEquals(Arrays.asList("Button 0", "Disconnected 0"), events);
        // Removing the listener keeps later tests on the shared instance from writing into this
        // list.
        api.SetEventListener(null);
    }
}
