/*
 * Checks the TV side. The app browses NSD for the server type, ignores a resolved address that is
 * its own, loads the phone's library from the server it finds and plays a movie by its URL. When
 * the search finds nothing, the app accepts a typed address instead. The real server from
 * startServer answers on port 8765. The connection runs off the main thread and posts its results
 * to the main looper, so the tests poll with waitUntil rather than only idling the looper.
 */
package com.dorlevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.widget.EditText;
import android.widget.VideoView;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the TV finds the phone's server over NSD, or by a typed address, and plays its movies. */
public class PhoneTest extends AppTestBase {

    /** Lets the connection thread work, running what it posts to the main thread, until done() holds. */
    static void waitUntil(BooleanSupplier done) throws Exception {
        // At most 200 rounds of 25 ms, about 5 s of real time, each round running posted
        // main-thread work; it does not fail by itself, so callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle(0);
        }
    }

    static void waitFor(MainActivity activity, String prefix) throws Exception {
        waitUntil(() -> text(activity, prefix) != null);
        // The prefix serves as the failure message.
        assertNotNull(prefix, text(activity, prefix));
    }

    static void resolve(ShadowNsdManager nsd, String address) throws Exception {
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("HOME-CINEMA");
        found.setServiceType("_dorlevo._tcp.");
        // The app's first discovery listener for the type gets the find. The resolve listener list
        // is read only after that and indexed at 0, which throws unless the find led the app to
        // ask for a resolve of this service.
        nsd.getDiscoveryListeners("_dorlevo._tcp.").get(0).onServiceFound(found);
        // Host and port are set only now, on the same object, before it is reported as resolved.
        found.setHost(InetAddress.getByName(address));
        found.setPort(8765);
        nsd.getResolveListeners(found).get(0).onServiceResolved(found);
        idle(0);
    }

    @Test public void searchSkipsOwnAddressAndOpensThePhonesLibrary() throws Exception {
        saveLibrary(document("a.mp4", 10), "Первый", document("b.mp4", 10), "Второй");
        MainActivity activity = launch();
        startServer(activity);

        click(activity, "📺");
        AlertDialog search = dialog();
        assertEquals("ПОИСК ТЕЛЕФОНА", title(search));
        ShadowNsdManager nsd = Shadow.extract(app.getSystemService(NsdManager.class));
        resolve(nsd, "127.0.0.1");
        assertTrue(search.isShowing());
        // A different address is accepted, which closes the search.
        resolve(nsd, "127.0.0.2");
        assertTrue(!search.isShowing());

        waitFor(activity, "БИБЛИОТЕКА ТЕЛЕФОНА");
        assertNotNull(text(activity, "▶  Первый"));
        click(activity, "▶  Второй");
        VideoView video = find(activity.getWindow().getDecorView(), VideoView.class, null);
        // The second row, index 1, plays /video/1 from the resolved host and port.
        assertEquals("http://127.0.0.2:8765/video/1", shadowOf(video).getVideoURIString());
        click(activity, "×");
        assertNotNull(text(activity, "БИБЛИОТЕКА ТЕЛЕФОНА"));
        click(activity, "←  НАЗАД");
        assertNotNull(text(activity, "МОЯ БИБЛИОТЕКА"));
    }

    static void typeAddress(MainActivity activity, String address) {
        click(activity, "📺");
        // 15 s of looper time lets the search give up and show the not-found dialog.
        idle(15000);
        assertEquals("ТЕЛЕФОН НЕ НАЙДЕН", title(dialog()));
        // The positive button opens the address entry dialog.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        find(dialog().getWindow().getDecorView(), EditText.class, null).setText(address);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test public void withNothingFoundTheTypedAddressIsCleanedAndTried() throws Exception {
        saveLibrary(document("a.mp4", 10), "Первый");
        MainActivity activity = launch();

        // Holds only spaces, a scheme and slashes, and is answered with a toast asking for an IP
        // address.
        typeAddress(activity, " http:///");
        assertEquals("Введи IP-адрес телефона", ShadowToast.getTextOfLatestToast());

        typeAddress(activity, "127.0.0.1");
        // Nothing listens on 8765 yet, so the attempt ends with the error toast.
        waitUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Ошибка подключения: "));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка подключения: "));

        startServer(activity);
        // A full URL with scheme, port and trailing slash connects once the server is up.
        typeAddress(activity, "http://127.0.0.1:8765/");
        waitFor(activity, "БИБЛИОТЕКА ТЕЛЕФОНА");
        assertNotNull(text(activity, "▶  Первый"));
    }
}
