/*
 * Runs the app under Robolectric the way a home screen would start it, with a content provider
 * that stands in for the system document picker and serves files from a per-test temporary folder.
 * Tests create movie files with document(), store them as the saved library with saveLibrary(),
 * then call launch(). After that they drive the screen through view lookups by text prefix,
 * through dialog and looper helpers, and through raw HTTP to the server on port 8765. startHost
 * must run before document() because it sets the static folder and registers the provider, and
 * stopServer destroys any service that startServer built.
 */
package com.dorlevo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app as its host starts it, a document provider standing in for the system picker, and helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Documents is registered under this authority, and document() builds its URIs with it, so a
     * URI stored in the library resolves to a file in the test's folder.
     */
    static final String AUTHORITY = "com.dorlevo.app.test.documents";
    /**
     * Static because Robolectric creates the provider instance, which holds no reference to the
     * test; each startHost points it at that test's fresh folder.
     */
    static File documents;

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    Application app;
    /**
     * Set only by startServer; after each test stopServer destroys it when it is non-null.
     */
    ServiceController<MovieServerService> server;

    /** The system's document provider: names come from the path, files from the test's folder. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A name with no file in the folder makes open throw FileNotFoundException, which is
            // how a library entry is made to point at a movie that no longer opens.
            return ParcelFileDescriptor.open(new File(documents, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Only .m4v gets a type; for every other name the provider answers null, so the server
         * must derive the type another way.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".m4v") ? "video/x-m4v" : null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Assigns the application, sets the documents folder and registers the provider, in that
     * order, before any test body runs.
     */
    @Before public void startHost() {
        app = RuntimeEnvironment.getApplication();
        documents = folder.getRoot();
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
    }

    @After public void stopServer() {
        if (server != null) server.destroy();
    }

    /** A movie file of the given size whose byte i is i % 251, as the picker hands it over. */
    Uri document(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Byte i holds i % 251, so the pattern repeats every 251 bytes (byte 251 is 0 again) and
        // bytes() can rebuild any stretch of it.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i % 251);
        Files.write(new File(documents, name).toPath(), bytes);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /**
     * Takes alternating URI and name arguments; a null name leaves the "name" key out, and an odd
     * count throws on the missing partner.
     */
    void saveLibrary(Object... uriAndName) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < uriAndName.length; i += 2) {
            JSONObject item = new JSONObject().put("uri", uriAndName[i].toString());
            if (uriAndName[i + 1] != null) item.put("name", uriAndName[i + 1]);
            list.put(item);
        }
        // commit writes synchronously, so the activity that launch() creates next already reads
        // this list.
        prefs().edit().putString("movie_list", list.toString()).commit();
    }

    android.content.SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("home_cinema", 0);
    }

    MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and becoming visible.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs whatever falls due within that span;
        // idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static <T extends View> List<T> all(View root, Class<T> type, String prefix) {
        List<T> found = new ArrayList<>();
        collect(root, type, prefix, found);
        return found;
    }

    static <T extends View> T find(View root, Class<T> type, String prefix) {
        List<T> found = all(root, type, prefix);
        return found.isEmpty() ? null : found.get(0);
    }

    static <T extends View> void collect(View view, Class<T> type, String prefix, List<T> found) {
        // With a prefix the view is cast to TextView, so a prefix may be used only when T is a
        // TextView type; with a null prefix, any instance matches.
        if (type.isInstance(view) && (prefix == null || ((TextView) view).getText().toString().startsWith(prefix))) {
            found.add(type.cast(view));
        }
        // Depth-first and parent before children, so the results follow layout order and find()
        // returns the first view in that order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, prefix, found);
        }
    }

    static TextView text(MainActivity activity, String prefix) {
        return find(activity.getWindow().getDecorView(), TextView.class, prefix);
    }

    static List<TextView> texts(MainActivity activity, String prefix) {
        return all(activity.getWindow().getDecorView(), TextView.class, prefix);
    }

    static void click(MainActivity activity, String prefix) {
        // Throws NullPointerException when no view has this prefix, which fails the test.
        text(activity, prefix).performClick();
        // Runs what the click posted to the main thread, such as showing a dialog.
        idle(0);
    }

    static AlertDialog dialog() {
        // The most recently shown dialog, or null when none has been shown.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    /** Starts MovieServerService as the system does from the intent that the server button sent. */
    MovieServerService startServer(MainActivity activity) throws Exception {
        click(activity, "📡");
        // Robolectric only records startService, so the service is built here from the recorded
        // intent with flags 0 and start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        server = Robolectric.buildService(MovieServerService.class, intent).create().startCommand(0, 1);
        // Polls for at most 100 × 50 ms, about 5 s, until "/" answers 200; while the port refuses,
        // http returns "" and the loop goes on.
        for (int i = 0; i < 100 && !http("127.0.0.1", "/", null).startsWith("HTTP/1.1 200"); i++) Thread.sleep(50);
        idle(1200);
        return server.get();
    }

    /** One raw HTTP request to port 8765; the answer's bytes as ISO-8859-1 text, "" when refused. */
    static String http(String host, String path, String range) {
        // The host is used both to connect and as the Host header.
        try (Socket socket = new Socket(host, 8765)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\n" + (range == null ? "" : "Range: " + range + "\r\n") + "\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            InputStream in = socket.getInputStream();
            // readAllBytes returns only after the server closes the connection. ISO-8859-1 maps
            // each byte to one char, so a body compares directly with bytes(), and UTF-8 text has
            // to be re-decoded.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (Exception refused) {
            // Any failure, not only a refused connection, yields "".
            return "";
        }
    }

    static String body(String response) {
        // Everything after the first blank line; when there is none, indexOf gives -1 and the
        // result starts at index 3.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    /** Bytes from..to of every document, as text in the same form that http gives. */
    static String bytes(int from, int to) {
        StringBuilder expected = new StringBuilder();
        // For example, bytes(250, 252) gives the chars 250, 0 and 1, the same values document()
        // wrote.
        for (int i = from; i <= to; i++) expected.append((char) (i % 251));
        return expected.toString();
    }
}
