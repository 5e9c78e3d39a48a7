package com.dorlevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

/** Jobs 7 and 8: the server button's service and MovieServer's HTTP answers. */
public class ServerTest extends AppTestBase {

    @Test public void serverButtonStartsForegroundServerAndNsdAndStopsIt() throws Exception {
        saveLibrary(document("a.mp4", 10), "Первый");
        MainActivity activity = launch();

        MovieServerService service = startServer(activity);

        assertEquals(MovieServerService.class.getName(), server.getIntent().getComponent().getClassName());
        assertEquals("home_cinema_server", shadowOf(service).getLastForegroundNotification().getChannelId());
        // getBytes("ISO-8859-1") restores the raw bytes, which are then decoded as UTF-8.
        assertEquals("[{\"id\":0,\"name\":\"Первый\"}]", new String(body(http("127.0.0.1", "/movies", null)).getBytes("ISO-8859-1"), "UTF-8"));
        // A service info with the advertised name and type is used as the lookup key for the
        // registration.
        NsdServiceInfo advertised = new NsdServiceInfo();
        advertised.setServiceName("HOME-CINEMA");
        advertised.setServiceType("_dorlevo._tcp.");
        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
        assertNotNull(nsd.getRegistrationListener(advertised));
        assertEquals(8765, nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(advertised)).getPort());
        assertEquals("ОСТАНОВИТЬ СЕРВЕР", serverButtonText(activity));
        assertTrue(text(activity, "Телевизор подключается по адресу:\nhttp://").getText().toString().endsWith(":8765"));

        click(activity, "ОСТАНОВИТЬ СЕРВЕР");
        // Stopping is only recorded, so the test destroys the service itself and clears the field
        // so stopServer does not destroy it again.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MovieServerService.class.getName(), stopped.getComponent().getClassName());
        server.destroy();
        server = null;
        // With the service destroyed, the connection fails and http gives "".
        assertEquals("", http("127.0.0.1", "/movies", null));
        assertNotNull(text(activity, "Сервер выключен"));
        assertEquals("📡  ЗАПУСТИТЬ СЕРВЕР ДЛЯ ТВ", serverButtonText(activity));
    }

    static String serverButtonText(MainActivity activity) {
        return activity.serverButton.getText().toString();
    }

    @Test public void listsMoviesAndSendsVideoWithRangesAndLogs() throws Exception {
        saveLibrary(document("clip.m4v", 1000), "Клип");
        startServer(launch());

        String list = new String(body(http("127.0.0.1", "/", null)).getBytes("ISO-8859-1"), "UTF-8");
        // "/" returns the same list as "/movies".
        assertEquals("[{\"id\":0,\"name\":\"Клип\"}]", list);
        String whole = http("127.0.0.1", "/video/0", null);
        assertTrue(whole.startsWith("HTTP/1.1 200 OK\r\n"));
        // The type here comes from the provider, which names .m4v files.
        assertTrue(whole.contains("Content-Type: video/x-m4v\r\n"));
        assertEquals(bytes(0, 999), body(whole));
        String part = http("127.0.0.1", "/video/0", "bytes=100-199");
        assertTrue(part.startsWith("HTTP/1.1 206 Partial Content\r\n"));
        // The range is inclusive: 100-199 is 100 bytes out of 1000.
        assertTrue(part.contains("Content-Range: bytes 100-199/1000\r\n"));
        assertEquals(bytes(100, 199), body(part));

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "server_log.txt").toPath()), "UTF-8");
        assertTrue(log.contains("REQUEST: GET /video/0 HTTP/1.1"));
        assertTrue(log.contains("RANGE: start=100, end=199, length=1000"));
    }

    @Test public void rangeFormsAndTheirErrors() throws Exception {
        saveLibrary(document("clip.mp4", 1000), "Клип");
        startServer(launch());

        // An open end runs to the last byte (999), "-5" means the last five bytes (995-999), and
        // an end past the file is cut to 999.
        String open = http("127.0.0.1", "/video/0", "bytes=990-");
        assertTrue(open.contains("Content-Range: bytes 990-999/1000\r\n"));
        assertEquals(bytes(990, 999), body(open));
        String suffix = http("127.0.0.1", "/video/0", "bytes=-5");
        assertTrue(suffix.contains("Content-Range: bytes 995-999/1000\r\n"));
        assertEquals(bytes(995, 999), body(suffix));
        assertTrue(http("127.0.0.1", "/video/0", "bytes=900-5000").contains("Content-Range: bytes 900-999/1000\r\n"));

        // A start at the length, a reversed range, an empty suffix and a non-numeric start all get
        // 416.
        assertTrue(http("127.0.0.1", "/video/0", "bytes=1000-").startsWith("HTTP/1.1 416 "));
        assertTrue(http("127.0.0.1", "/video/0", "bytes=50-10").startsWith("HTTP/1.1 416 "));
        assertTrue(http("127.0.0.1", "/video/0", "bytes=-0").startsWith("HTTP/1.1 416 "));
        assertTrue(http("127.0.0.1", "/video/0", "bytes=x-").startsWith("HTTP/1.1 416 "));
        // With one movie, id 1 is 404, and so is any unknown path.
        assertTrue(http("127.0.0.1", "/video/1", null).startsWith("HTTP/1.1 404 "));
        assertTrue(http("127.0.0.1", "/posters", null).startsWith("HTTP/1.1 404 "));
    }

    @Test public void typeFollowsTheNameWhenTheProviderGivesNone() throws Exception {
        String[] names = {"a.MKV", "b.avi", "c.webm", "d.mov", "e.3gp", "f.mp4", "g"};
        Object[] library = new Object[names.length * 2];
        for (int i = 0; i < names.length; i++) {
            // File URIs do not go through Documents, so the type has to come from the name.
            library[2 * i] = Uri.fromFile(new File(documents, names[i]));
            library[2 * i + 1] = names[i];
            document(names[i], 10);
        }
        saveLibrary(library);
        startServer(launch());

        // Extensions match regardless of case ("a.MKV"), and a name with no extension ("g") gets
        // video/mp4 like .mp4.
        String[] types = {"video/x-matroska", "video/x-msvideo", "video/webm", "video/quicktime", "video/3gpp", "video/mp4", "video/mp4"};
        for (int i = 0; i < types.length; i++) {
            assertTrue(names[i], http("127.0.0.1", "/video/" + i, null).contains("Content-Type: " + types[i] + "\r\n"));
        }
    }
}
