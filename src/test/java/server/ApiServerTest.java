package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.movie.encryption.DataEncryption;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApiServerTest {

    private static final byte[] KEY = "EXTRA1_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    private ApiServer server;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newUserIsRegisteredWithSessionAndFreeTime() throws Exception {
        JSONObject request = new JSONObject().put("ACT", "NEW_USER").put("uid", "device-1").put("ver", "1.0");

        JSONObject reply = post(request);

        assertEquals("NEW_USER", reply.getString("ACT"));
        assertEquals(0, reply.getInt("status"));
        assertFalse(reply.getString("para1").isEmpty());
        assertTrue(reply.getLong("para4") > 0);
        // The session it handed out is now known to the server.
        JSONObject settings = post(new JSONObject().put("ACT", "GET_SETTING_INFO").put("hid", reply.getString("para1")));
        assertEquals(0, settings.getInt("status"));
        assertEquals(0, settings.getInt("para9"));
    }

    private JSONObject post(JSONObject request) throws Exception {
        DataEncryption encryption = new DataEncryption();
        String param = encryption.f1(KEY, request.toString().getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getApiUrl()).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("param=" + URLEncoder.encode(param, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = connection.getInputStream().readAllBytes();
        return new JSONObject(encryption.f2(KEY, body));
    }
}
