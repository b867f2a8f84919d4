package backendcheck;

import static org.junit.Assert.*;
import java.io.*;
import java.net.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class TmpBackendCheckTest {
    static String get(String u) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setRequestProperty("UserID", "11"); c.setRequestProperty("APIKey", "token-11");
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes()); }
    }
    @Test public void a() throws Exception {
        BackendServer.start(); BackendServer.reset();
        System.out.println("LOADER A " + BackendServer.class.getClassLoader());
        assertTrue(get("https://api.fieldcrm.example/leads/my_leads/11/3/1").contains("John Smith"));
        assertEquals(1, BackendServer.requests().size());
        org.json.JSONObject o = new org.json.JSONObject(get("https://api.fieldpins.example/locations/index/1"));
        assertEquals(7, o.getJSONArray("locations").length());
        assertNotNull(BackendServer.lead(1001));
    }
    @RunWith(RobolectricTestRunner.class) @LooperMode(LooperMode.Mode.LEGACY)
    public static class B {
        @Test public void b() throws Exception {
            BackendServer.start(); BackendServer.reset();
            System.out.println("LOADER B " + BackendServer.class.getClassLoader());
            assertTrue(get("https://api.fieldcrm.example/leads/my_leads/11/3/1").contains("John Smith"));
            assertEquals(1, BackendServer.requests().size());
            assertEquals("token-11", BackendServer.last("my_leads").header("APIKey"));
            BackendServer.list("locations").clear();
            assertEquals("{\"locations\":[]}", get("https://api.fieldpins.example/locations/index/1"));
        }
    }
}
