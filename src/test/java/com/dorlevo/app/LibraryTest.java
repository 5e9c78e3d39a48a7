/*
 * Checks the home library screen: a row for each saved entry, adding a movie through the picker
 * and the naming dialog, dropping entries that no longer open at start, moving the old
 * single-movie key into the list, and deleting only after confirmation. Each test stores files and
 * preferences before launch() and then reads views by their text prefix.
 */
package com.dorlevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1 to 4: the home library, adding, keeping and deleting movies. */
public class LibraryTest extends AppTestBase {

    @Test public void launcherShowsHomeLibraryWithARowPerSavedMovie() throws Exception {
        saveLibrary(document("a.mp4", 10), "Первый", document("b.mp4", 10), "Второй");

        MainActivity activity = launch();

        assertNotNull(text(activity, "HOME CINEMA"));
        assertNotNull(text(activity, "＋  ДОБАВИТЬ ФИЛЬМ"));
        assertNotNull(text(activity, "📺  ПОДКЛЮЧИТЬСЯ К ТЕЛЕФОНУ"));
        assertNotNull(text(activity, "📡  ЗАПУСТИТЬ СЕРВЕР ДЛЯ ТВ"));
        assertNotNull(text(activity, "Сервер выключен"));
        // The header counts the rows: two saved entries give "• 2".
        assertEquals("МОЯ БИБЛИОТЕКА  •  2", text(activity, "МОЯ БИБЛИОТЕКА").getText().toString());
        assertNotNull(text(activity, "▶  Первый"));
        assertNotNull(text(activity, "▶  Второй"));
        // There is one delete control per row.
        assertEquals(2, texts(activity, "🗑").size());
    }

    @Test public void pickedMovieIsNamedSavedAndKeptOnce() throws Exception {
        Uri picked = document("Дюна.mp4", 10);
        MainActivity activity = launch();

        click(activity, "＋");
        // The click only records the request for a result, so the picker's answer is delivered by
        // hand below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertEquals("video/*", request.intent.getType());
        // Shaped like the picker's answer: the document URI together with read and persistable
        // grant flags.
        Intent result = new Intent().setData(picked)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        shadowOf(activity).receiveResult(request.intent, MainActivity.RESULT_OK, result);

        // The app must have taken a persistable permission on exactly the picked URI.
        assertEquals(picked, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        AlertDialog naming = dialog();
        assertEquals("Название фильма", title(naming));
        EditText name = find(naming.getWindow().getDecorView(), EditText.class, null);
        // The suggested name is the provider's display name, the last path segment.
        assertEquals("Дюна.mp4", name.getText().toString());
        // A name made only of spaces is saved as the default "Новый фильм".
        name.setText("   ");
        press(naming, AlertDialog.BUTTON_POSITIVE);

        assertNotNull(text(activity, "▶  Новый фильм"));
        assertEquals("МОЯ БИБЛИОТЕКА  •  1", text(activity, "МОЯ БИБЛИОТЕКА").getText().toString());
        assertTrue(prefs().getString("movie_list", "").contains("Новый фильм"));

        // When the same URI arrives again, no new dialog opens (the latest is still the naming
        // one) and there is still a single row.
        shadowOf(activity).receiveResult(request.intent, MainActivity.RESULT_OK, result);
        assertSame(naming, dialog());
        assertEquals(1, texts(activity, "🗑").size());
    }

    @Test public void startKeepsMoviesThatStillOpenAndDropsTheRest() throws Exception {
        // gone.mp4 has no file, so opening it fails; kept.mp4 has no name; named.mp4 is named.
        saveLibrary(Uri.parse("content://" + AUTHORITY + "/gone.mp4"), "Пропал",
                document("kept.mp4", 10), null,
                document("named.mp4", 10), "Второй");

        MainActivity activity = launch();

        assertNull(text(activity, "▶  Пропал"));
        // The unnamed entry, second in the saved list, is shown as "Фильм 2".
        assertNotNull(text(activity, "▶  Фильм 2"));
        assertNotNull(text(activity, "▶  Второй"));
        assertEquals(2, texts(activity, "🗑").size());
    }

    @Test public void oldSingleMovieKeyIsTakenIntoTheList() throws Exception {
        // Only the old key is written, holding one URI string, and there is no movie_list.
        prefs().edit().putString("movie_uri", document("old.mp4", 10).toString()).commit();

        MainActivity activity = launch();

        // The migrated entry takes the document's display name and is written into movie_list.
        assertNotNull(text(activity, "▶  old.mp4"));
        assertTrue(prefs().getString("movie_list", "").contains("old.mp4"));
    }

    @Test public void deleteAsksAndRemovesOnlyOnConfirm() throws Exception {
        saveLibrary(document("a.mp4", 10), "Первый", document("b.mp4", 10), "Второй");
        MainActivity activity = launch();

        // The first delete control belongs to the first row, "Первый".
        texts(activity, "🗑").get(0).performClick();
        assertEquals("Удалить фильм?", title(dialog()));
        // The negative button keeps both rows.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, texts(activity, "🗑").size());

        texts(activity, "🗑").get(0).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        assertNull(text(activity, "▶  Первый"));
        assertNotNull(text(activity, "▶  Второй"));
        assertEquals("МОЯ БИБЛИОТЕКА  •  1", text(activity, "МОЯ БИБЛИОТЕКА").getText().toString());
        // The removal is also stored in preferences.
        assertTrue(!prefs().getString("movie_list", "").contains("Первый"));
    }
}
