/*
 * Checks playback: a library row opens a VideoView on the saved URI, and the tests cover the
 * resume prompt, saving the position, the on-screen controls, remote keys and error handling.
 * play() stores one movie and a saved position, launches and opens the movie. It then sets a
 * duration on the shadow VideoView and fires its prepared listener with a DevicePlayer, so the
 * app's prepare handling runs with a known size and duration. Assertions then read the video's
 * position and playing state, the view layers, and text that changes on the looper's clock.
 */
package com.dorlevo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 5 and 6: playing a movie and the player's controls. */
public class PlayerTest extends AppTestBase {

    /** Keeps the video size and the playback params that it is given, as a device's player does. */
    static class DevicePlayer extends MediaPlayer {
        /**
         * Holds whatever params the app sets, so a test can read back the chosen speed; the size
         * is fixed at 1280×720.
         */
        PlaybackParams params = new PlaybackParams();
        @Override public int getVideoWidth() { return 1280; }
        @Override public int getVideoHeight() { return 720; }
        @Override public PlaybackParams getPlaybackParams() { return params; }
        @Override public void setPlaybackParams(PlaybackParams params) { this.params = params; }
    }

    Uri movie;
    MainActivity activity;
    VideoView video;
    /**
     * Passed to the prepared and error listeners, so the app's speed setting lands in its params.
     */
    DevicePlayer player = new DevicePlayer();

    /** Opens the library's only movie and has the player report it prepared with this duration. */
    ShadowVideoView play(int resumeAt, int duration) throws Exception {
        movie = document("film.mp4", 10);
        saveLibrary(movie, "Фильм");
        // The saved position is stored under "resume_" followed by the movie URI.
        prefs().edit().putInt("resume_" + movie, resumeAt).commit();
        activity = launch();
        click(activity, "▶  Фильм");
        video = find(activity.getWindow().getDecorView(), VideoView.class, null);
        ShadowVideoView shadow = shadowOf(video);
        // The duration is set before onPrepared, so the prepare handling already sees it.
        shadow.setDuration(duration);
        shadow.getOnPreparedListener().onPrepared(player);
        idle(0);
        return shadow;
    }

    View layer(int index) {
        // Siblings of the video in order: index 1 is the layer whose alpha follows brightness, 2
        // hides with the controls, and 3 is shown while 2 is hidden.
        return ((ViewGroup) video.getParent()).getChildAt(index);
    }

    @Test public void rowPlaysResumesSavesPositionAndReturns() throws Exception {
        ShadowVideoView shadow = play(30000, 120000);

        assertEquals(movie.toString(), shadow.getVideoURIString());
        assertEquals("Продолжить просмотр?", title(dialog()));
        // The total time is already shown while the prompt is open.
        assertNotNull(text(activity, " / 02:00"));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(video.isPlaying());
        // Accepting seeks to the saved 30000 ms.
        assertEquals(30000, video.getCurrentPosition());

        video.seekTo(45000);
        // 2.1 s of looper time lets the periodic update run: time text, seek bar and saved
        // position.
        idle(2100);
        assertEquals("00:45", text(activity, "00:45").getText().toString());
        assertEquals(" / 02:00", text(activity, " / ").getText().toString());
        // 45000 of 120000 ms on a bar of 1000 steps gives 375.
        assertEquals(375, find(activity.getWindow().getDecorView(), SeekBar.class, null).getProgress());
        assertEquals(45000, prefs().getInt("resume_" + movie, 0));

        click(activity, "×");
        assertNotNull(text(activity, "МОЯ БИБЛИОТЕКА"));

        click(activity, "▶  Фильм");
        // The back key also leaves the player.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotNull(text(activity, "МОЯ БИБЛИОТЕКА"));
    }

    @Test public void videoErrorShowsToastAndReturns() throws Exception {
        ShadowVideoView shadow = play(0, 120000);

        shadow.getOnErrorListener().onError(player, 1, -1004);

        // Both codes appear in the toast in the order they were given, and the app returns to the
        // library.
        assertEquals("Ошибка видео: 1 / -1004", ShadowToast.getTextOfLatestToast());
        assertNotNull(text(activity, "МОЯ БИБЛИОТЕКА"));
    }

    @Test public void resumePromptOnlyBetweenFiveSecondsAndTheLastTen() throws Exception {
        // The bounds are exclusive: at 5000 ms and at 110000 ms (120000 − 10000) there is no
        // prompt and playback starts at once, while 109999 ms gets the prompt.
        play(5000, 120000);
        assertNull(dialog());
        assertTrue(video.isPlaying());

        // A second play() in the same test overwrites the file and launches again; dialog() stays
        // null because no prompt has been shown yet.
        play(110000, 120000);
        assertNull(dialog());

        play(109999, 120000);
        assertEquals("Продолжить просмотр?", title(dialog()));
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        // The -1 default proves that 0 was actually written when the prompt was declined.
        assertEquals(0, prefs().getInt("resume_" + movie, -1));
    }

    @Test public void buttonsSeekPauseResizeAndSetSpeedBrightnessAndHiding() throws Exception {
        // The two-hour duration keeps the skips away from the end.
        play(0, 7200000);
        Button playPause = (Button) text(activity, "Ⅱ");

        click(activity, "↷");
        click(activity, "↷");
        click(activity, "↶");
        // Each ↷ adds 10 s and each ↶ takes 10 s away: 0 → 10000 → 20000 → 10000.
        assertEquals(10000, video.getCurrentPosition());
        click(activity, "↶");
        click(activity, "↶");
        // Two more ↶ from 10000 stop at 0 instead of going to -10000.
        assertEquals(0, video.getCurrentPosition());

        playPause.performClick();
        assertFalse(video.isPlaying());
        assertEquals("▶", playPause.getText().toString());
        playPause.performClick();
        assertTrue(video.isPlaying());
        assertEquals("Ⅱ", playPause.getText().toString());

        SeekBar seek = find(activity.getWindow().getDecorView(), SeekBar.class, null);
        // 250 of 1000 steps is a quarter of 7200000, so the video seeks to 1800000 when tracking
        // stops.
        seek.setProgress(250);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals(1800000, video.getCurrentPosition());

        click(activity, "⛶");
        PopupMenu size = ShadowPopupMenu.getLatestPopupMenu();
        int screenWidth = View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY);
        int screenHeight = View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY);
        // Item 1 fills the width (1920). Item 2 gives 1536×864: 1.2 × 1280×720, which is also 0.8
        // of 1920×1080.
        shadowOf(size).getOnMenuItemClickListener().onMenuItemClick(size.getMenu().findItem(1));
        video.measure(screenWidth, screenHeight);
        assertEquals(1920, video.getMeasuredWidth());
        shadowOf(size).getOnMenuItemClickListener().onMenuItemClick(size.getMenu().findItem(2));
        video.measure(screenWidth, screenHeight);
        assertEquals(1536, video.getMeasuredWidth());
        assertEquals(864, video.getMeasuredHeight());

        click(activity, "⚙");
        assertEquals("НАСТРОЙКИ", title(dialog()));
        find(dialog().getWindow().getDecorView(), Button.class, "Скорость").performClick();
        idle(0);
        // The sixth speed item is "2.0x", and choosing it sets speed 2 on the player's params.
        assertEquals("2.0x", shadowOf(dialog()).getItems()[5].toString());
        shadowOf(dialog()).clickOnItem(5);
        assertEquals(2f, player.params.getSpeed(), 0f);

        click(activity, "⚙");
        find(dialog().getWindow().getDecorView(), Button.class, "Яркость").performClick();
        idle(0);
        SeekBar brightness = find(dialog().getWindow().getDecorView(), SeekBar.class, null);
        // The asserted values fit a brightness of progress + 1 percent and an alpha of 1 minus
        // that: 69 gives 70% and alpha 0.3, and 0 gives "1%".
        brightness.setProgress(69);
        assertEquals(0.3f, layer(1).getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, layer(1).getVisibility());
        brightness.setProgress(0);
        assertEquals("1%", find(dialog().getWindow().getDecorView(), android.widget.TextView.class, "1%").getText().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);

        click(activity, "⊟");
        // ⊟ hides the controls layer and shows layer 3 in its place.
        assertEquals(View.GONE, layer(2).getVisibility());
        assertEquals(View.VISIBLE, layer(3).getVisibility());
        // Clicking layer 3 brings the controls back; after 4 s they hide again.
        layer(3).performClick();
        assertEquals(View.VISIBLE, layer(2).getVisibility());
        idle(4000);
        assertEquals(View.GONE, layer(2).getVisibility());
    }

    @Test public void remoteKeysSeekRepeatToggleAndFirstRevealControls() throws Exception {
        play(0, 120000);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The press seeks at once, and holding the key repeats the step: one more by 450 ms and
        // another 120 ms later.
        assertEquals(10000, video.getCurrentPosition());
        idle(450);
        assertEquals(20000, video.getCurrentPosition());
        idle(120);
        assertEquals(30000, video.getCurrentPosition());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(1000);
        // Releasing the key stops the repeat.
        assertEquals(30000, video.getCurrentPosition());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(20000, video.getCurrentPosition());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Center toggles pause, and Enter toggles it back.
        assertFalse(video.isPlaying());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(video.isPlaying());

        idle(4000);
        assertEquals(View.GONE, layer(2).getVisibility());
        // With the controls hidden, the first center press only reveals them, and playback goes
        // on.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, layer(2).getVisibility());
        assertTrue(video.isPlaying());
    }

    @Test public void formatTimeShowsHoursOnlyWhenThereAreAny() {
        MainActivity activity = launch();

        // 3725000 ms is 1 h 2 min 5 s, so the hours appear; 3599000 ms has none; negative input
        // shows 00:00.
        assertEquals("1:02:05", activity.formatTime(3725000));
        assertEquals("59:59", activity.formatTime(3599000));
        assertEquals("00:00", activity.formatTime(-5000));
    }
}
