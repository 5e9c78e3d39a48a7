/*
 * Runs a single-activity home-cinema player whose screens are all built in code: a local library
 * of videos picked through the system document picker and kept in shared preferences, a list of
 * videos served by another device over HTTP on port 8765, and a full-screen player. Screens are
 * swapped by building a new view tree and calling setContentView, so showHome, showRemoteMovies
 * and playMovie each rebuild their screen from the current state. The library is held in the
 * parallel movieUris and movieNames lists, which must stay the same length and index-aligned; the
 * remote list uses remoteMovieNames and remoteMovieUris the same way. While a film is open,
 * playMovie shares playerScreenActive, playerShowControls and playerPlayPause with
 * dispatchKeyEvent, which routes D-pad keys, and returnToLibrary clears them again. A peer device
 * is found by DNS-SD discovery or a typed IP, and connectToPhone then fetches its list off the UI
 * thread.
 */
package com.dorlevo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * The VideoView of the current player screen; replaced on each playMovie call and read by
     * dispatchKeyEvent and the hold-to-seek repeater.
     */
    VideoView video;
    /**
     * Set to the latest library entry by addMovie and by the save action of askMovieName.
     */
    Uri movieUri;

    /**
     * Parallel to movieNames: index i in both lists is one library entry, so every add and remove
     * touches both, and saveMovies writes them out pair by pair.
     */
    ArrayList<Uri> movieUris = new ArrayList<>();
    ArrayList<String> movieNames = new ArrayList<>();

    LinearLayout root;
    /**
     * True while the phone's list is the screen to go back to; returnToLibrary chooses
     * showRemoteMovies over showHome from it.
     */
    boolean remoteMode = false;
    /**
     * Set by playMovie and cleared by returnToLibrary; dispatchKeyEvent applies player key
     * handling only while it is true, and the seek repeater and progress loop stop themselves once
     * it is false.
     */
    boolean playerScreenActive = false;
    /**
     * Mirrors whether the player's control overlay is shown, so dispatchKeyEvent can make the
     * first centre press on a hidden overlay only reveal it.
     */
    boolean playerControlsAreVisible = true;
    Handler playerSeekHandler = new Handler();
    /**
     * -1 while the left key is held, 1 for right, 0 when released; the repeater checks it on each
     * tick, so clearing it stops the loop even if a callback is already queued.
     */
    int playerSeekDirection = 0;
    /**
     * Repeats a 10-second seek every 120 ms while a direction key is held. Example: holding right
     * for one second seeks once on the press, then at about 450, 570, 690, 810 and 930 ms, six
     * jumps or about 60 seconds in all.
     */
    Runnable playerSeekRepeat = new Runnable() {
        @Override public void run() {
            if (!playerScreenActive || playerSeekDirection == 0 || video == null) return;
            int duration = video.getDuration();
            if (duration > 0) {
                // The step is in milliseconds, so direction 1 gives +10000 and -1 gives -10000;
                // clamping keeps the target inside the file, e.g. 5 s in and seeking back gives
                // max(0, -5000) = 0.
                int target = video.getCurrentPosition() + playerSeekDirection * 10000;
                video.seekTo(Math.max(0, Math.min(duration, target)));
            }
            // Reschedules itself every time; only the guard at the top ends the loop, once the key
            // is released, the player closes or video is null.
            playerSeekHandler.postDelayed(this, 120);
        }
    };

    ArrayList<String> remoteMovieNames = new ArrayList<>();
    ArrayList<Uri> remoteMovieUris = new ArrayList<>();
    TextView title;

    Button playerPlayPause;
    /**
     * The showControls runnable of the open player, null outside it; running it reveals the
     * overlay and restarts the 4-second auto-hide timer.
     */
    Runnable playerShowControls;
    TextView serverStatus;
    Button serverButton;

    /**
     * NSD state shared by discoverPhone and stopPhoneDiscovery; stopPhoneDiscovery nulls the
     * listener and lock after use so a repeat call skips them.
     */
    NsdManager nsdManager;
    NsdManager.DiscoveryListener discoveryListener;
    MovieServer movieServer;
    android.net.wifi.WifiManager.MulticastLock multicastLock;
    /**
     * True while one resolveService call is in flight; services found meanwhile are ignored, and
     * the timeout in discoverPhone keeps waiting rather than giving up while it is set.
     */
    boolean nsdResolving = false;

    /**
     * Accent and background colours used by every screen.
     */
    int gold = Color.rgb(215,180,90);
    int black = Color.rgb(10,10,10);

    /**
     * Captures the view's current background once, so a caller must set any custom background
     * before calling; on focus the view gets a rounded, gold-stroked highlight and losing focus
     * restores the captured drawable. The stroke is 2 dp but never under 2 px, e.g. density 0.75
     * gives max(2, 1) = 2.
     */
    void applyFocusStyle(View v){
        Drawable normal = v.getBackground();
        v.setFocusable(true);
        // Replaces any focus listener already on the view, so only one style helper should be
        // applied to a given view.
        v.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus){
                GradientDrawable f = new GradientDrawable();
                f.setColor(0x553F3218);
                f.setCornerRadius(12 * getResources().getDisplayMetrics().density);
                f.setStroke(Math.max(2,(int)(2*getResources().getDisplayMetrics().density)), gold);
                view.setBackground(f);
            } else {
                view.setBackground(normal);
            }
        });
    }

    /**
     * Gives a round button a solid oval background and redraws it with a gold ring while focused.
     * It does not make the view focusable; playMovie does that afterwards for its round buttons. A
     * fresh drawable is built on each focus change so the ring never remains on the unfocused
     * state.
     */
    void applyRoundFocusStyle(View v, int color){
        float d = getResources().getDisplayMetrics().density;
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.OVAL);
        normal.setColor(color);
        v.setBackground(normal);
        v.setOnFocusChangeListener((view, hasFocus) -> {
            GradientDrawable g = new GradientDrawable();
            g.setShape(GradientDrawable.OVAL);
            g.setColor(color);
            if(hasFocus) g.setStroke(Math.max(2,(int)(2*d)), gold);
            view.setBackground(g);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The saved library is loaded before the home screen is drawn, so the list and its count
        // are right on first display.
        loadMovies();
        showHome();
    }

    /**
     * Sees every key before any view does. Outside the player it passes keys on unchanged. Inside
     * it, Back always closes the player; a focused Button or SeekBar gets normal handling so the
     * D-pad moves between controls; otherwise left and right drive press-and-hold seeking and
     * centre or Enter toggles playback.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        if(playerScreenActive){
            int keyCode = event.getKeyCode();
            int action = event.getAction();

            // Only the key-down closes the player; the matching key-up then arrives with
            // playerScreenActive false and goes through normal handling.
            if(keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_DOWN){
                returnToLibrary();
                return true;
            }

            // When focus is on the player layout itself or on the small show-dot, the checks below
            // take over instead of focus navigation.
            View focused = getCurrentFocus();
            if(focused instanceof Button || focused instanceof SeekBar){
                return super.dispatchKeyEvent(event);
            }

            if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                // Releasing the key stops the repeater; the key-up is consumed so no view acts on
                // it.
                if(action == KeyEvent.ACTION_UP){
                    playerSeekDirection = 0;
                    playerSeekHandler.removeCallbacks(playerSeekRepeat);
                    return true;
                }
                if(action == KeyEvent.ACTION_DOWN){
                    // System auto-repeat key-downs (repeat count above 0) are swallowed, because
                    // playerSeekRepeat already supplies repeats at its own pace.
                    if(event.getRepeatCount() == 0){
                        playerSeekDirection = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                        playerSeekHandler.removeCallbacks(playerSeekRepeat);
                        if(playerShowControls != null) playerShowControls.run();
                        int duration = video.getDuration();
                        if(duration > 0){
                            int target = video.getCurrentPosition() + playerSeekDirection * 10000;
                            video.seekTo(Math.max(0, Math.min(duration, target)));
                        }
                        // The first repeat waits 450 ms, so a short tap gives a single 10-second
                        // jump.
                        playerSeekHandler.postDelayed(playerSeekRepeat, 450);
                    }
                    return true;
                }
            }

            if(action == KeyEvent.ACTION_DOWN){
                // A key-down on a hidden overlay shows it; if that key was centre or Enter it is
                // consumed there, so the same press does not also toggle playback.
                if(playerShowControls != null && !playerControlsAreVisible){
                    playerShowControls.run();
                    if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) return true;
                } else if(playerShowControls != null){
                    playerShowControls.run();
                }
                if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER){
                    // Keeps the play button's glyph in step with the player state, the same toggle
                    // the play button and the layout key listener perform.
                    if(video.isPlaying()){ video.pause(); playerPlayPause.setText("▶"); }
                    else { video.start(); playerPlayPause.setText("Ⅱ"); }
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    // ========================
    // РАБОТА С БИБЛИОТЕКОЙ
    // ========================

    void loadMovies(){
        // Keeps a saved entry only if its URI can still be opened for reading, so entries whose
        // permission was lost are dropped silently while the rest are kept. Broken JSON ends the
        // loop but keeps the entries read so far. Dropped entries stay in preferences until the
        // next saveMovies rewrites the list. A missing name becomes a 1-based default.
        SharedPreferences pref = getSharedPreferences("home_cinema", MODE_PRIVATE);
        // The list is a JSON array of objects with uri and name, the format saveMovies writes.
        String saved = pref.getString("movie_list", null);
        if(saved != null){
            try {
                JSONArray arr = new JSONArray(saved);
                for(int i = 0; i < arr.length(); i++){
                    JSONObject item = arr.getJSONObject(i);
                    Uri uri = Uri.parse(item.getString("uri"));
                    try {
                        ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                        if(pfd != null){
                            pfd.close();
                            movieUris.add(uri);
                            movieNames.add(item.optString("name", "Фильм " + (i+1)));
                        }
                    } catch(Exception dropped){}
                }
            } catch(Exception ignored){}
        }
        // Совместимость со старой одиночной ссылкой
        if(movieUris.isEmpty()){
            // The single-link key is read only when the list yielded no entries; addMovie then
            // calls saveMovies, which writes movie_list, so later starts read the list.
            String old = pref.getString("movie_uri", null);
            if(old != null){
                try {
                    Uri uri = Uri.parse(old);
                    ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r");
                    if(pfd != null){ pfd.close(); addMovie(uri); }
                } catch(Exception ignored){}
            }
        }
    }

    /**
     * Rewrites the whole library under one key from the parallel lists; an entry that fails to
     * serialise is skipped. apply() updates the in-memory preferences at once and writes to disk
     * in the background.
     */
    void saveMovies(){
        JSONArray arr = new JSONArray();
        for(int i = 0; i < movieUris.size(); i++){
            JSONObject item = new JSONObject();
            try {
                item.put("uri", movieUris.get(i).toString());
                item.put("name", movieNames.get(i));
                arr.put(item);
            } catch(Exception ignored){}
        }
        getSharedPreferences("home_cinema", MODE_PRIVATE)
                .edit()
                .putString("movie_list", arr.toString())
                .apply();
    }

    /**
     * Ignores null and any URI already in the library (compared with Uri.equals), so repeat picks
     * do not duplicate. The name comes from the provider's DISPLAY_NAME column when the query
     * returns a row with that column; otherwise the default label stays. The list is saved
     * immediately.
     */
    void addMovie(Uri uri){
        if(uri == null) return;
        for(Uri u : movieUris) if(u.equals(uri)) return;
        String name = "Новый фильм";
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if(cursor != null && cursor.moveToFirst()){
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if(idx >= 0) name = cursor.getString(idx);
            }
        } catch(Exception ignored){
        } finally {
            // Closing in finally means a provider that throws while the row is read does not leave
            // the cursor open.
            if(cursor != null) cursor.close();
        }
        movieUris.add(uri);
        movieNames.add(name);
        movieUri = uri;
        saveMovies();
    }

    /**
     * Same duplicate check and display-name lookup as addMovie, but the entry is added only when
     * the dialog is confirmed; a duplicate or a cancel just redraws the home screen.
     */
    void askMovieName(Uri uri){
        for(Uri u : movieUris) if(u.equals(uri)){ showHome(); return; }
        String oldName = "Новый фильм";
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, null, null, null, null);
            if(cursor != null && cursor.moveToFirst()){
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if(idx >= 0) oldName = cursor.getString(idx);
            }
        } catch(Exception ignored){
        } finally {
            if(cursor != null) cursor.close();
        }

        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(oldName);
        // Puts the cursor after the prefilled name so typing appends to it.
        input.setSelection(input.getText().length());

        new AlertDialog.Builder(this)
                .setTitle("Название фильма")
                .setView(input)
                .setPositiveButton("СОХРАНИТЬ", (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    // A blank or all-space name falls back to the default label, so no entry is
                    // stored with an empty title.
                    if(name.isEmpty()) name = "Новый фильм";
                    // Both lists grow together before saving, keeping index i aligned across them.
                    movieUris.add(uri);
                    movieNames.add(name);
                    movieUri = uri;
                    saveMovies();
                    showHome();
                })
                .setNegativeButton("ОТМЕНА", (dialog, which) -> showHome())
                .show();
    }

    // ========================
    // ГЛАВНЫЙ ЭКРАН (БИБЛИОТЕКА)
    // ========================

    void showHome(){
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(black);
        root.setPadding(30, 30, 30, 30);

        title = new TextView(this);
        title.setText("HOME CINEMA");
        title.setTextColor(gold);
        title.setTextSize(32);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, 0, 0, 15);
        root.addView(title);

        TextView subtitle = new TextView(this);
        subtitle.setText("ТВОЙ ДОМАШНИЙ КИНОТЕАТР");
        subtitle.setTextColor(Color.GRAY);
        subtitle.setTextSize(16);
        subtitle.setGravity(Gravity.CENTER);
        root.addView(subtitle);

        // Кнопка добавления фильма в библиотеку
        Button addButton = new Button(this);
        addButton.setText("＋  ДОБАВИТЬ ФИЛЬМ");
        addButton.setTextSize(18);
        applyFocusStyle(addButton);
        addButton.setOnClickListener(v -> chooseMovie());
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addParams.topMargin = 25;
        root.addView(addButton, addParams);

        Button connectPhoneButton = new Button(this);
        connectPhoneButton.setText("📺  ПОДКЛЮЧИТЬСЯ К ТЕЛЕФОНУ");
        connectPhoneButton.setTextSize(16);

        applyFocusStyle(connectPhoneButton);

        connectPhoneButton.setOnClickListener(v -> discoverPhone());

        LinearLayout.LayoutParams connectPhoneParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        connectPhoneParams.topMargin = 8;

        root.addView(connectPhoneButton, connectPhoneParams);

        // Локальный сервер фильмов
        serverButton = new Button(this);
        serverButton.setText("📡  ЗАПУСТИТЬ СЕРВЕР ДЛЯ ТВ");
        serverButton.setTextSize(16);
        applyFocusStyle(serverButton);
        serverButton.setOnClickListener(v -> toggleMovieServer());
        LinearLayout.LayoutParams serverParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        serverParams.topMargin = 8;
        root.addView(serverButton, serverParams);

        serverStatus = new TextView(this);
        serverStatus.setTextColor(Color.LTGRAY);
        serverStatus.setTextSize(14);
        serverStatus.setGravity(Gravity.CENTER);
        serverStatus.setPadding(0, 5, 0, 5);
        root.addView(serverStatus);
        // Run here so the label matches the service state whenever the screen is rebuilt, e.g.
        // after leaving the player while the server runs.
        updateServerStatus();

        TextView libLabel = new TextView(this);
        // The count is the list size at build time; adds and deletes refresh it because both end
        // in showHome.
        libLabel.setText("МОЯ БИБЛИОТЕКА  •  " + movieUris.size());
        libLabel.setTextColor(gold);
        libLabel.setTextSize(20);
        libLabel.setPadding(0, 25, 0, 10);
        root.addView(libLabel);

        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);

        for(int i = 0; i < movieUris.size(); i++){
            // index and movieUri are captured per row; index stays valid because a delete redraws
            // the screen, renumbering rows before another click can happen.
            final int index = i;
            final Uri movieUri = movieUris.get(i);

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            Button playBtn = new Button(this);
            playBtn.setText("▶  " + movieNames.get(i));
            playBtn.setTextSize(16);
            applyFocusStyle(playBtn);
            playBtn.setOnClickListener(v -> playMovie(movieUri));
            // Zero width with weight 1 lets the title button take all width left over by the
            // delete button.
            row.addView(playBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            Button deleteBtn = new Button(this);
            deleteBtn.setText("🗑");
            deleteBtn.setTextSize(18);
            applyFocusStyle(deleteBtn);
            deleteBtn.setOnClickListener(v ->
                new AlertDialog.Builder(this)
                    .setTitle("Удалить фильм?")
                    .setMessage("«" + movieNames.get(index) + "» будет удалён только из библиотеки. Видео в телефоне останется.")
                    .setNegativeButton("ОТМЕНА", null)
                    .setPositiveButton("УДАЛИТЬ", (dialog, which) -> {
                        // Removes the same index from both lists, then gives back the persistable
                        // read permission; a failed release is ignored so the removal is still
                        // saved.
                        Uri removedUri = movieUris.remove(index);
                        movieNames.remove(index);
                        try {
                            getContentResolver().releasePersistableUriPermission(removedUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch(Exception ignored){}
                        saveMovies();
                        showHome();
                    })
                    .show()
            );
            row.addView(deleteBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));

            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        scroll.addView(list);
        // Zero height with weight 1 gives the scrolling list whatever height remains below the
        // header views.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        setContentView(root);
        // D-pad focus starts on the add button.
        addButton.requestFocus();
    }


    // ========================
    // ПОИСК ТЕЛЕФОНА ЧЕРЕЗ AUTODISCOVERY / NSD
    // ========================

    boolean isLocalDeviceAddress(String ip){
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces.hasMoreElements()){
                NetworkInterface networkInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while(addresses.hasMoreElements()){
                    String local = addresses.nextElement().getHostAddress();
                    if(local != null && local.equalsIgnoreCase(ip)){
                        return true;
                    }
                }
            }
        } catch(Exception e){
            Log.e("HOME_CINEMA_NSD", "Ошибка проверки IP", e);
        }
        return false;
    }

    /**
     * Holds a Wi-Fi multicast lock so DNS-SD replies can reach the app, browses for the service
     * type and resolves services one at a time. A resolved address belonging to this device is
     * skipped and the search continues; any other address ends discovery and is handed to
     * connectToPhone. Without an NsdManager it goes straight to manual IP entry.
     */
    void discoverPhone(){
        try {
            android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            multicastLock = wifi.createMulticastLock("HOME_CINEMA:Discovery");
            // Not reference counted, so the single release in stopPhoneDiscovery frees it however
            // many times acquire ran.
            multicastLock.setReferenceCounted(false);
            multicastLock.acquire();
        } catch(Exception e){
            // A lock failure is only logged; discovery still goes ahead.
            Log.e("HOME_CINEMA_NSD", "Ошибка MulticastLock", e);
        }

        nsdManager = (NsdManager) getSystemService(NSD_SERVICE);
        if(nsdManager == null){
            showPhoneConnectionDialog();
            return;
        }

        AlertDialog discoveryDialog = new AlertDialog.Builder(this)
                .setTitle("ПОИСК ТЕЛЕФОНА")
                .setMessage("Ищем HOME CINEMA в сети Wi-Fi...")
                .setNegativeButton("ОТМЕНА", (dialog, which) -> stopPhoneDiscovery())
                .create();
        discoveryDialog.show();

        // Reset for a new search in case an earlier one was left in the middle of a resolve.
        nsdResolving = false;

        discoveryListener = new NsdManager.DiscoveryListener(){
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode){
                // stopPhoneDiscovery also releases the multicast lock; the dialog is closed before
                // the failure toast appears.
                stopPhoneDiscovery();
                discoveryDialog.dismiss();
                Toast.makeText(MainActivity.this, "Не удалось начать поиск телефона", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onDiscoveryStarted(String serviceType){}

            @Override
            public void onServiceFound(NsdServiceInfo service){
                // Services found while a resolve is in flight are dropped, not queued.
                if(nsdResolving) return;
                nsdResolving = true;
                nsdManager.resolveService(service, new NsdManager.ResolveListener(){
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode){
                        // Clearing the flag lets the next found service be resolved.
                        nsdResolving = false;
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo resolved){
                        String ip = resolved.getHost().getHostAddress();
                        if(isLocalDeviceAddress(ip)){
                            Log.d("HOME_CINEMA_NSD", "Пропускаем собственный IP: " + ip);
                            // Discovery keeps running and the flag is reset, so another
                            // advertisement can still be tried.
                            nsdResolving = false;
                            return;
                        }
                        // Discovery is stopped and the dialog closed before connecting, so the
                        // 15-second check finds the dialog gone and does nothing.
                        stopPhoneDiscovery();
                        discoveryDialog.dismiss();
                        connectToPhone(ip);
                    }
                });
            }

            @Override
            public void onServiceLost(NsdServiceInfo service){}

            @Override
            public void onDiscoveryStopped(String serviceType){}

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode){
                // Retries the stop with the same listener; a second failure is ignored.
                try { nsdManager.stopServiceDiscovery(this); } catch(Exception ignored){}
            }
        };

        // Browses for the "_dorlevo._tcp." type with DNS-SD; the listener above receives the
        // results.
        nsdManager.discoverServices("_dorlevo._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);

        // After 15 s, offers manual entry only if the search dialog is still open and no resolve
        // is pending; while one is pending, it checks again every second. A search that succeeded
        // or was cancelled has already dismissed the dialog, so nothing happens.
        new Handler(getMainLooper()).postDelayed(new Runnable(){
            @Override
            public void run(){
                if(discoveryDialog.isShowing() && nsdResolving){
                    new Handler(getMainLooper()).postDelayed(this, 1000);
                } else if(discoveryDialog.isShowing()){
                    stopPhoneDiscovery();
                    discoveryDialog.dismiss();
                    new AlertDialog.Builder(MainActivity.this)
                        .setTitle("ТЕЛЕФОН НЕ НАЙДЕН")
                        .setMessage("Проверь, что телефон и телевизор подключены к одной Wi-Fi сети, а сервер HOME CINEMA запущен.")
                        .setPositiveButton("ВВЕСТИ IP", (d, w) -> showPhoneConnectionDialog())
                        .setNegativeButton("ЗАКРЫТЬ", null)
                        .show();
                }
            }
        }, 15000);
    }

    /**
     * Every step ignores its own errors, so cleanup always runs to the end. Because the listener
     * and lock are nulled afterwards, calling it again, as the cancel button, the failure path and
     * the timeout may all do, skips the stop and the release.
     */
    void stopPhoneDiscovery(){
        try {
            if(nsdManager != null && discoveryListener != null){
                nsdManager.stopServiceDiscovery(discoveryListener);
            }
        } catch(Exception ignored){}
        discoveryListener = null;
        nsdResolving = false;

        try {
            if(multicastLock != null && multicastLock.isHeld()){
                multicastLock.release();
            }
        } catch(Exception ignored){}
        multicastLock = null;
    }

    // Резервный способ подключения: пользователь вводит IP телефона вручную.

    void showPhoneConnectionDialog(){
        EditText ipInput = new EditText(this);
        ipInput.setSingleLine(true);
        ipInput.setHint("Например: 192.168.1.5");
        ipInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ipInput.setTextSize(18);
        ipInput.setPadding(25, 15, 25, 15);

        new AlertDialog.Builder(this)
            .setTitle("ПОДКЛЮЧЕНИЕ К ТЕЛЕФОНУ")
            .setMessage("Введи IP-адрес телефона, на котором запущен сервер.")
            .setView(ipInput)
            .setPositiveButton("ПОДКЛЮЧИТЬСЯ", (dialog, which) -> {
                String ip = ipInput.getText().toString().trim();
                if(ip.startsWith("http://")) ip = ip.substring(7);
                while(ip.endsWith("/")) ip = ip.substring(0, ip.length()-1);
                if(ip.contains(":")) ip = ip.substring(0, ip.indexOf(':'));
                if(ip.isEmpty()){
                    Toast.makeText(this, "Введи IP-адрес телефона", Toast.LENGTH_LONG).show();
                    return;
                }
                connectToPhone(ip);
            })
            .setNegativeButton("ОТМЕНА", null)
            .show();
    }

    /**
     * The request runs on a new thread because HttpURLConnection blocks; 5-second connect and
     * 10-second read timeouts bound the wait for a silent peer. A non-200 status, an I/O error or
     * bad JSON all land in the catch, which shows the message in a toast and leaves the previous
     * remote lists and screen as they were.
     */
    void connectToPhone(String ip){
        Toast.makeText(this, "Подключение к телефону...", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                URL url = new URL("http://" + ip + ":8765/movies");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(10000);
                conn.setRequestMethod("GET");

                StringBuilder response = new StringBuilder();
                String line;
                try {
                    int code = conn.getResponseCode();
                    if(code != 200){
                        throw new Exception("Сервер ответил: " + code);
                    }

                    try(BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))){
                        while((line = reader.readLine()) != null){
                            // Lines are joined without separators, which leaves valid JSON
                            // unchanged since raw line breaks may only sit between tokens.
                            response.append(line);
                        }
                    }
                } finally {
                    // disconnect in finally releases the connection both after a full read and
                    // after the non-200 throw.
                    conn.disconnect();
                }

                JSONArray arr = new JSONArray(response.toString());
                ArrayList<String> names = new ArrayList<>();
                ArrayList<Uri> uris = new ArrayList<>();

                for(int i = 0; i < arr.length(); i++){
                    JSONObject item = arr.getJSONObject(i);
                    names.add(item.getString("name"));
                    int id = item.getInt("id");
                    uris.add(Uri.parse("http://" + ip + ":8765/video/" + id));
                }

                // The lists are swapped on the UI thread, where the remote screen is built from
                // them right after.
                runOnUiThread(() -> {
                    remoteMovieNames.clear();
                    remoteMovieNames.addAll(names);
                    remoteMovieUris.clear();
                    remoteMovieUris.addAll(uris);
                    // remoteMode makes closing the player come back to this list instead of the
                    // home screen.
                    remoteMode = true;
                    showRemoteMovies();
                });

            } catch(Exception e){
                runOnUiThread(() ->
                    Toast.makeText(this, "Ошибка подключения: " + e.getMessage(), Toast.LENGTH_LONG).show()
                );
            }
        }).start();
    }

    /**
     * Rebuilds the phone's list from the stored remote lists; each button plays the URL at its own
     * index, so names and URIs must stay aligned as connectToPhone builds them.
     */
    void showRemoteMovies(){
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setBackgroundColor(black);
        root.setPadding(30,25,30,25);

        TextView heading = new TextView(this);
        heading.setText("БИБЛИОТЕКА ТЕЛЕФОНА");
        heading.setTextColor(gold);
        heading.setTextSize(26);
        heading.setGravity(Gravity.CENTER);
        heading.setPadding(0,10,0,20);
        root.addView(heading);

        Button back = new Button(this);
        back.setText("←  НАЗАД");
        applyFocusStyle(back);
        // Leaving clears remoteMode, so a later player session returns to the home screen.
        back.setOnClickListener(v -> { remoteMode = false; showHome(); });
        root.addView(back);

        TextView count = new TextView(this);
        count.setText("ФИЛЬМОВ: " + remoteMovieNames.size());
        count.setTextColor(Color.LTGRAY);
        count.setTextSize(16);
        count.setPadding(0,15,0,10);
        root.addView(count);

        ScrollView scroll = new ScrollView(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);

        for(int i=0; i<remoteMovieNames.size(); i++){
            final int index = i;
            Button movie = new Button(this);
            movie.setText("▶  " + remoteMovieNames.get(i));
            movie.setTextSize(18);
            applyFocusStyle(movie);
            movie.setOnClickListener(v -> playMovie(remoteMovieUris.get(index)));
            list.addView(movie, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // An empty list from the server still opens the screen, with a placeholder line instead of
        // buttons.
        if(remoteMovieNames.isEmpty()){
            TextView empty = new TextView(this);
            empty.setText("На телефоне пока нет фильмов");
            empty.setTextColor(Color.LTGRAY);
            empty.setTextSize(18);
            empty.setGravity(Gravity.CENTER);
            list.addView(empty);
        }

        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        setContentView(root);
        back.requestFocus();
    }

    // ========================
    // ВЫБОР ФАЙЛА
    // ========================

    void chooseMovie(){
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.setType("video/*");
        i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(i,1);
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        if(requestCode==1 && resultCode==RESULT_OK && data!=null){
            Uri uri=data.getData();
            if(uri!=null){
                try {
                    getContentResolver().takePersistableUriPermission(uri, data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch(Exception ignored){}
                askMovieName(uri);
            }
        }
    }

    // ========================
    // ВОСПРОИЗВЕДЕНИЕ
    // ========================

    void returnToLibrary(){
        playerSeekDirection = 0;
        playerSeekHandler.removeCallbacks(playerSeekRepeat);
        playerScreenActive = false;
        playerShowControls = null;
        playerPlayPause = null;
        if(remoteMode) showRemoteMovies();
        else showHome();
    }

    /**
     * Builds the player as layers in one FrameLayout: the video, a black dimming view, a control
     * overlay with top, bottom and centre panels, and a dot shown while the controls are hidden.
     * Per-screen state sits in one-element arrays so the lambdas below can change it. Playback
     * starts in the prepared listener, after an optional resume prompt, which also starts the
     * progress loop and the auto-hide timer.
     */
    void playMovie(Uri selectedMovieUri){
        playerScreenActive = true;
        // On Android P and later the window may extend into a display cutout on the short edges;
        // older versions skip this.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            WindowManager.LayoutParams windowParams = getWindow().getAttributes();
            windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(windowParams);
        }
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them only for
        // a moment.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        FrameLayout layout=new FrameLayout(this);
        layout.setBackgroundColor(Color.BLACK);

        // fullSize picks fill or fit scaling, videoDimensions stays 0 until preparation, and
        // player holds the MediaPlayer from the prepared listener, null until then.
        final boolean[] fullSize={false};
        final int[] videoDimensions={0,0};
        final MediaPlayer[] player={null};
        // One handler per player screen; the hide timer and the progress loop are both posted on
        // it.
        Handler handler=new Handler();
        final boolean[] controlsVisible={true};

        // ===== ВИДЕО =====
        video=new VideoView(this){
            @Override
            protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
                int screenWidth=MeasureSpec.getSize(widthMeasureSpec);
                int screenHeight=MeasureSpec.getSize(heightMeasureSpec);
                int videoWidth=videoDimensions[0];
                int videoHeight=videoDimensions[1];
                if(videoWidth<=0||videoHeight<=0||screenWidth<=0||screenHeight<=0){
                    setMeasuredDimension(screenWidth,screenHeight);
                    return;
                }
                float widthScale=(float)screenWidth/videoWidth;
                float heightScale=(float)screenHeight/videoHeight;
                float scale;
                if(fullSize[0]){
                    scale=Math.max(widthScale,heightScale);
                } else {
                    scale=Math.min(widthScale,heightScale)*0.80f;
                }
                setMeasuredDimension(Math.round(videoWidth*scale),Math.round(videoHeight*scale) );
            }
        };
        // Видео этого экрана плеера; после его закрытия обновление прогресса останавливается
        final VideoView playerVideo=video;
        // Wrap-content and centred, so the size chosen in onMeasure is used and the video sits in
        // the middle.
        FrameLayout.LayoutParams videoLayout=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
        layout.addView(video,videoLayout);
        video.setZOrderMediaOverlay(true);

        // ===== ЭЛЕКТРОННАЯ РЕГУЛИРОВКА ЯРКОСТИ ТОЛЬКО ЭКРАНА ФИЛЬМА =====
        View brightnessOverlay=new View(this);
        // Black layer over the video; the brightness dialog sets its alpha to (100 - value) / 100
        // and hides it at 100%, so at full brightness nothing is drawn.
        brightnessOverlay.setBackgroundColor(Color.BLACK);
        brightnessOverlay.setAlpha(0f);
        brightnessOverlay.setClickable(false);
        FrameLayout.LayoutParams brightnessParams=new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER);
        layout.addView(brightnessOverlay,brightnessParams);
        brightnessOverlay.setVisibility(View.GONE);
        // Brightness in percent from 1 to 100, kept for the life of this player screen.
        final int[] movieBrightness={100};

        // ===== УПРАВЛЯЮЩИЙ СЛОЙ =====
        FrameLayout controlsOverlay=new FrameLayout(this);
        // Holds every control panel, so hiding this one view hides all controls; it is added after
        // the dimming layer, so dimming never darkens the controls.
        layout.addView(controlsOverlay,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        // ===== ВЕРХНЯЯ ПАНЕЛЬ =====
        LinearLayout top=new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(28,12,28,12);
        top.setBackgroundColor(Color.TRANSPARENT);

        Button back=new Button(this);
        back.setText("×");
        back.setTextSize(42);
        back.setTextColor(Color.WHITE);
        back.setAllCaps(false);
        back.setGravity(Gravity.CENTER);
        back.setIncludeFontPadding(false);
        back.setMinWidth(0);
        back.setMinHeight(0);
        back.setPadding(0,0,0,0);
        back.setBackgroundColor(Color.TRANSPARENT);
        applyFocusStyle(back);
        back.setOnClickListener(v -> returnToLibrary());
        // Sizes here are fixed pixels, not dp.
        top.addView(back,new LinearLayout.LayoutParams(100,90));

        View spacer=new View(this);
        // A weighted spacer pushes the size and settings buttons to the right end of the bar.
        top.addView(spacer,new LinearLayout.LayoutParams(0,1,1));

        Button size=new Button(this);
        size.setText("⛶");
        size.setTextSize(38);
        size.setTextColor(Color.WHITE);
        size.setAllCaps(false);
        size.setGravity(Gravity.CENTER);
        size.setIncludeFontPadding(false);
        size.setMinWidth(0);
        size.setMinHeight(0);
        size.setPadding(0,0,0,0);
        size.setBackgroundColor(Color.TRANSPARENT);
        applyFocusStyle(size);
        size.setFocusableInTouchMode(true);
        // Two checkable items in one exclusive group show the current fullSize; picking one sets
        // it and requests layout so onMeasure runs again with the new scale. Any other item id
        // returns false and changes nothing.
        size.setOnClickListener(v -> {
            PopupMenu menu=new PopupMenu(this,size);
            menu.getMenu().add(0,1,0,"На весь экран");
            menu.getMenu().add(0,2,1,"По размеру видео (80%)");
            menu.getMenu().setGroupCheckable(0,true,true);
            menu.getMenu().findItem(1).setChecked(fullSize[0]);
            menu.getMenu().findItem(2).setChecked(!fullSize[0]);
            menu.setOnMenuItemClickListener(item -> {
                if(item.getItemId()==1){
                    fullSize[0]=true;
                } else if(item.getItemId()==2){
                    fullSize[0]=false;
                } else {
                    return false;
                }
                Log.d("HC_SIZE","SELECT full="+fullSize[0]);
                video.requestLayout();
                layout.requestLayout();
                return true;
            });
            menu.show();
        });
        top.addView(size,new LinearLayout.LayoutParams(120,100));

        FrameLayout.LayoutParams topParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP);
        controlsOverlay.addView(top,topParams);

        // ===== НИЖНЯЯ ПАНЕЛЬ =====
        LinearLayout bottom=new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(12,8,12,18);
        bottom.setBackgroundColor(Color.TRANSPARENT);

        LinearLayout timeRow=new LinearLayout(this);
        timeRow.setGravity(Gravity.CENTER_VERTICAL);

        TextView currentTime=new TextView(this);
        currentTime.setTextColor(Color.WHITE);
        currentTime.setTextSize(19);
        currentTime.setTypeface(null,android.graphics.Typeface.BOLD);
        currentTime.setText("0:00");
        timeRow.addView(currentTime);

        TextView totalTime=new TextView(this);
        totalTime.setTextColor(Color.WHITE);
        totalTime.setTextSize(19);
        totalTime.setTypeface(null,android.graphics.Typeface.BOLD);
        totalTime.setText(" / 0:00");
        timeRow.addView(totalTime);

        View rightSpacerInTime=new View(this);
        timeRow.addView(rightSpacerInTime,new LinearLayout.LayoutParams(0,1,1));

        Button fullSettingsBtn=new Button(this);
        fullSettingsBtn.setText("⚙");
        fullSettingsBtn.setTextSize(30);
        fullSettingsBtn.setTextColor(Color.WHITE);
        fullSettingsBtn.setAllCaps(false);
        fullSettingsBtn.setBackgroundColor(Color.TRANSPARENT);
        applyFocusStyle(fullSettingsBtn);
        fullSettingsBtn.setGravity(Gravity.CENTER);
        fullSettingsBtn.setIncludeFontPadding(false);
        fullSettingsBtn.setMinWidth(0);
        fullSettingsBtn.setMinHeight(0);
        fullSettingsBtn.setPadding(0,0,0,0);
        LinearLayout.LayoutParams fullSettingsParams=new LinearLayout.LayoutParams(76,90);
        fullSettingsParams.leftMargin=20;
        // Created with the bottom panel but placed in the top bar, to the right of the size
        // button; the focus links below treat it as part of the top row.
        top.addView(fullSettingsBtn,fullSettingsParams);

        bottom.addView(timeRow);

        SeekBar seek=new SeekBar(this);
        // Progress is in thousandths of the duration. Example: 30 s into a 2-minute film gives
        // 30000 * 1000 / 120000 = 250.
        seek.setMax(1000);
        applyFocusStyle(seek);
        seek.setFocusableInTouchMode(true);
        seek.setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        seek.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        seek.setProgressBackgroundTintList(ColorStateList.valueOf(0xFF777777));
        LinearLayout.LayoutParams seekParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,42);
        seekParams.topMargin=8;
        bottom.addView(seek,seekParams);

        Button hidePanelButton=new Button(this);
        hidePanelButton.setText("⊟");
        hidePanelButton.setTextSize(30);
        hidePanelButton.setTextColor(Color.WHITE);
        hidePanelButton.setAllCaps(false);
        hidePanelButton.setGravity(Gravity.CENTER);
        hidePanelButton.setIncludeFontPadding(false);
        hidePanelButton.setMinWidth(0);
        hidePanelButton.setMinHeight(0);
        hidePanelButton.setPadding(0,0,0,0);
        hidePanelButton.setBackgroundColor(Color.TRANSPARENT);
        applyFocusStyle(hidePanelButton);
        LinearLayout.LayoutParams hidePanelParams=new LinearLayout.LayoutParams(64,48);
        hidePanelParams.gravity=Gravity.CENTER_HORIZONTAL;
        // Hides the controls at once instead of waiting for the auto-hide timer.
        bottom.addView(hidePanelButton,hidePanelParams);

        FrameLayout.LayoutParams bottomParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);
        controlsOverlay.addView(bottom,bottomParams);

        // ===== ЦЕНТРАЛЬНЫЕ КНОПКИ =====
        LinearLayout center=new LinearLayout(this);
        center.setGravity(Gravity.CENTER);
        center.setOrientation(LinearLayout.HORIZONTAL);

        Button rew=new Button(this);
        rew.setText("↶");
        rew.setTextSize(34);
        rew.setTextColor(Color.WHITE);
        rew.setAllCaps(false);
        rew.setGravity(Gravity.CENTER);
        rew.setIncludeFontPadding(false);
        rew.setMinWidth(0);
        rew.setMinHeight(0);
        rew.setPadding(0,0,0,0);
        applyRoundFocusStyle(rew,0xFF191919);
        rew.setFocusableInTouchMode(true);
        // Round buttons are sized in dp through the display density, e.g. 64 dp at density 2 is
        // 128 px.
        LinearLayout.LayoutParams rewParams=new LinearLayout.LayoutParams((int)(64*getResources().getDisplayMetrics().density),(int)(64*getResources().getDisplayMetrics().density));
        rewParams.rightMargin=(int)(5*getResources().getDisplayMetrics().density);
        center.addView(rew,rewParams);

        Button play=new Button(this);
        playerPlayPause=play;
        play.setText("▶");
        play.setTextSize(68);
        play.setTextColor(Color.WHITE);
        play.setAllCaps(false);
        play.setGravity(Gravity.CENTER);
        play.setIncludeFontPadding(false);
        play.setMinWidth(0);
        play.setMinHeight(0);
        play.setPadding(0,0,0,0);
        applyRoundFocusStyle(play,0xFF242424);
        play.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams playParams=new LinearLayout.LayoutParams((int)(76*getResources().getDisplayMetrics().density),(int)(76*getResources().getDisplayMetrics().density));
        playParams.leftMargin=(int)(5*getResources().getDisplayMetrics().density);
        playParams.rightMargin=(int)(5*getResources().getDisplayMetrics().density);
        center.addView(play,playParams);

        Button fwd=new Button(this);
        fwd.setText("↷");
        fwd.setTextSize(34);
        fwd.setTextColor(Color.WHITE);
        fwd.setAllCaps(false);
        fwd.setGravity(Gravity.CENTER);
        fwd.setIncludeFontPadding(false);
        fwd.setMinWidth(0);
        fwd.setMinHeight(0);
        fwd.setPadding(0,0,0,0);
        applyRoundFocusStyle(fwd,0xFF191919);
        fwd.setFocusableInTouchMode(true);
        LinearLayout.LayoutParams fwdParams=new LinearLayout.LayoutParams((int)(64*getResources().getDisplayMetrics().density),(int)(64*getResources().getDisplayMetrics().density));
        fwdParams.leftMargin=(int)(5*getResources().getDisplayMetrics().density);
        center.addView(fwd,fwdParams);

        FrameLayout.LayoutParams centerParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
        controlsOverlay.addView(center,centerParams);

        // The nextFocus links below refer to views by id, so each control needs a unique one
        // first.
        back.setId(View.generateViewId());
        size.setId(View.generateViewId());
        fullSettingsBtn.setId(View.generateViewId());
        rew.setId(View.generateViewId());
        play.setId(View.generateViewId());
        fwd.setId(View.generateViewId());
        seek.setId(View.generateViewId());
        hidePanelButton.setId(View.generateViewId());

        // Every control is focusable in touch mode as well, so D-pad and touch share one focus
        // order.
        View[] playerFocusViews={back,size,fullSettingsBtn,rew,play,fwd,seek,hidePanelButton};
        for(View v:playerFocusViews){
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
        }

        // Explicit focus grid: the top row back, size, settings sits above rew, play, fwd; those
        // lead down to the seek bar, with the hide button below it.
        back.setNextFocusRightId(size.getId());
        back.setNextFocusDownId(rew.getId());
        size.setNextFocusLeftId(back.getId());
        size.setNextFocusRightId(fullSettingsBtn.getId());
        size.setNextFocusDownId(play.getId());
        fullSettingsBtn.setNextFocusLeftId(size.getId());
        fullSettingsBtn.setNextFocusDownId(fwd.getId());

        rew.setNextFocusLeftId(back.getId());
        rew.setNextFocusRightId(play.getId());
        rew.setNextFocusUpId(back.getId());
        rew.setNextFocusDownId(seek.getId());
        play.setNextFocusLeftId(rew.getId());
        play.setNextFocusRightId(fwd.getId());
        play.setNextFocusUpId(size.getId());
        play.setNextFocusDownId(seek.getId());
        fwd.setNextFocusLeftId(play.getId());
        fwd.setNextFocusRightId(fullSettingsBtn.getId());
        fwd.setNextFocusUpId(fullSettingsBtn.getId());
        fwd.setNextFocusDownId(seek.getId());

        seek.setNextFocusUpId(play.getId());
        seek.setNextFocusDownId(hidePanelButton.getId());
        hidePanelButton.setNextFocusUpId(seek.getId());
        rew.requestFocus();

        // A small translucent dot in the bottom-right corner, visible and focused only while the
        // controls are hidden; clicking it brings them back.
        View showDot=new View(this);
        GradientDrawable dotBackground=new GradientDrawable();
        dotBackground.setShape(GradientDrawable.OVAL);
        dotBackground.setColor(0x99FFFFFF);
        showDot.setBackground(dotBackground);

        int dotSize=(int)(5*getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams dotParams=new FrameLayout.LayoutParams(dotSize,dotSize,Gravity.BOTTOM|Gravity.RIGHT);
        dotParams.rightMargin=(int)(5*getResources().getDisplayMetrics().density);
        dotParams.bottomMargin=(int)(5*getResources().getDisplayMetrics().density);
        layout.addView(showDot,dotParams);
        showDot.setVisibility(View.GONE);
        showDot.setFocusable(true);
        showDot.setClickable(true);

        // Besides hiding the overlay, it moves focus to the dot, so D-pad keys no longer land on
        // hidden buttons and dispatchKeyEvent handles them as player keys.
        Runnable hideControls=() -> {
            playerControlsAreVisible=false;
            controlsVisible[0]=false;
            controlsOverlay.setVisibility(View.GONE);
            showDot.setVisibility(View.VISIBLE);
            showDot.requestFocus();
        };

        // Cancels any pending hide before posting a new one, so each call moves the deadline to 4
        // s after the latest call: calls at 0 s and 3 s hide the controls at about 7 s.
        Runnable showControls=() -> {
            playerControlsAreVisible=true;
            handler.removeCallbacks(hideControls);
            controlsVisible[0]=true;
            controlsOverlay.setVisibility(View.VISIBLE);
            showDot.setVisibility(View.GONE);
            handler.postDelayed(hideControls,4000);
        };
        playerShowControls=showControls;

        showDot.setOnClickListener(v -> showControls.run());

        // The pending hide is cancelled first so it cannot run a second time later.
        hidePanelButton.setOnClickListener(v -> {
            handler.removeCallbacks(hideControls);
            hideControls.run();
        });

        // Auto-hide is cancelled while settings are open. subDialogOpen tells the dismiss
        // listener that a sub-dialog is replacing the menu, so the controls are not shown and
        // re-timed in between. The sub-dialog's own dismiss clears the flag and shows them.
        View.OnClickListener fullSettingsListener=v -> {
            handler.removeCallbacks(hideControls);
            final boolean[] subDialogOpen={false};
            LinearLayout settingsLayout=new LinearLayout(this);
            settingsLayout.setOrientation(LinearLayout.VERTICAL);
            settingsLayout.setPadding(24,16,24,16);
            settingsLayout.setBackgroundColor(black);

            Button speedBtn=new Button(this);
            speedBtn.setText("Скорость воспроизведения");
            speedBtn.setTextColor(Color.WHITE);
            speedBtn.setTextSize(17);
            applyFocusStyle(speedBtn);

            Button brightnessBtn=new Button(this);
            brightnessBtn.setText("Яркость фильма");
            brightnessBtn.setTextColor(Color.WHITE);
            brightnessBtn.setTextSize(17);
            applyFocusStyle(brightnessBtn);

            settingsLayout.addView(speedBtn,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            settingsLayout.addView(brightnessBtn,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

            AlertDialog settingsDialog=new AlertDialog.Builder(this)
                .setTitle("НАСТРОЙКИ")
                .setView(settingsLayout)
                .create();
            settingsDialog.setOnDismissListener(dialog -> {
                if(!subDialogOpen[0]) showControls.run();
            });

            speedBtn.setOnClickListener(s -> {
                subDialogOpen[0]=true;
                settingsDialog.dismiss();
                String[] speeds={"0.5x","0.75x","1.0x","1.25x","1.5x","2.0x"};
                AlertDialog speedDialog=new AlertDialog.Builder(this)
                    .setTitle("Скорость воспроизведения")
                    .setItems(speeds,(d,which) -> {
                        // which indexes the values in the same order as the labels, e.g. 3 gives
                        // 1.25. Before preparation player is null and the choice is ignored.
                        float speed=new float[]{0.5f,0.75f,1f,1.25f,1.5f,2f}[which];
                        if(player[0]!=null){
                            player[0].setPlaybackParams(player[0].getPlaybackParams().setSpeed(speed));
                        }
                    })
                    .create();
                speedDialog.setOnDismissListener(dialog -> {
                    subDialogOpen[0]=false;
                    showControls.run();
                });
                speedDialog.show();
            });

            brightnessBtn.setOnClickListener(s -> {
                subDialogOpen[0]=true;
                settingsDialog.dismiss();
                LinearLayout brightLayout=new LinearLayout(this);
                brightLayout.setOrientation(LinearLayout.VERTICAL);
                brightLayout.setPadding(32,24,32,12);

                TextView label=new TextView(this);
                label.setTextSize(22);
                label.setTextColor(Color.WHITE);
                label.setGravity(Gravity.CENTER);
                label.setText(movieBrightness[0] + "%");
                brightLayout.addView(label);

                SeekBar brightSeek=new SeekBar(this);
                // The bar runs 0..99 and is shifted by one, so brightness never reaches 0%:
                // progress 69 gives 70% and an overlay alpha of 0.3.
                brightSeek.setMax(99);
                brightSeek.setProgress(movieBrightness[0]-1);
                brightLayout.addView(brightSeek);

                brightSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    public void onProgressChanged(SeekBar sb,int progress,boolean fromUser){
                        int value=progress+1;
                        movieBrightness[0]=value;
                        label.setText(value + "%");
                        float dim=(100-value)/100f;
                        brightnessOverlay.setAlpha(dim);
                        brightnessOverlay.setVisibility(value==100?View.GONE:View.VISIBLE);
                    }
                    public void onStartTrackingTouch(SeekBar sb){}
                    public void onStopTrackingTouch(SeekBar sb){}
                });

                AlertDialog brightDialog=new AlertDialog.Builder(this)
                    .setTitle("Яркость фильма")
                    .setView(brightLayout)
                    .setPositiveButton("ГОТОВО",null)
                    .create();
                brightDialog.setOnDismissListener(dialog -> {
                    subDialogOpen[0]=false;
                    showControls.run();
                });
                brightDialog.show();
            });

            settingsDialog.show();
            speedBtn.requestFocus();
        };

        fullSettingsBtn.setOnClickListener(fullSettingsListener);

        // Time of the last resume save, in elapsedRealtime milliseconds.
        final long[] lastResumeSave = {0};
        // ===== ОБНОВЛЕНИЕ ПРОГРЕССА =====
        Runnable updateProgress=new Runnable(){
            public void run(){
                if(!playerScreenActive || video!=playerVideo) return;
                if(video!=null && player[0]!=null){
                    int duration=video.getDuration();
                    int pos=video.getCurrentPosition();
                    if(duration>0){
                        currentTime.setText(formatTime(pos));
                        totalTime.setText(" / " + formatTime(duration));
                        if(!seek.isPressed()){
                            seek.setProgress((int)((long)pos*1000/duration));
                        }
                    }
                    long now = android.os.SystemClock.elapsedRealtime();
                    // elapsedRealtime is monotonic, so changes to the wall clock cannot skip or
                    // bunch saves.
                    if(video.isPlaying() && now - lastResumeSave[0] >= 2000){
                        saveResumePosition(selectedMovieUri, pos);
                        lastResumeSave[0] = now;
                    }
                }
                handler.postDelayed(this,50);
            }
        };

        rew.setOnClickListener(v -> {
            // Clamped at 0, so rewinding near the start goes to the start rather than a negative
            // time.
            video.seekTo(Math.max(0,video.getCurrentPosition()-10000));
            showControls.run();
        });

        fwd.setOnClickListener(v -> {
            // Clamped at the duration, so skipping near the end lands on the end.
            video.seekTo(Math.min(video.getDuration(),video.getCurrentPosition()+10000));
            showControls.run();
        });

        play.setOnClickListener(v -> {
            if(video.isPlaying()){ video.pause(); play.setText("▶"); }
            else { video.start(); play.setText("Ⅱ"); }
            showControls.run();
        });

        SeekBar.OnSeekBarChangeListener seekListener=new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){
                // Only user drags update the time label, as a preview; the seek itself waits until
                // release. Example: progress 500 on a 90-minute film previews 45:00.
                if(fromUser && video.getDuration()>0){
                    currentTime.setText(formatTime((int)((long)video.getDuration()*progress/1000)));
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar){
                // The auto-hide is cancelled for the drag; release seeks and restarts it through
                // showControls.
                handler.removeCallbacks(hideControls);
            }
            public void onStopTrackingTouch(SeekBar seekBar){
                if(video.getDuration()>0){
                    video.seekTo((int)((long)video.getDuration()*seekBar.getProgress()/1000));
                }
                showControls.run();
            }
        };
        seek.setOnSeekBarChangeListener(seekListener);

        // D-pad на всём экране.
        layout.setFocusableInTouchMode(true);
        // Acts only on key-downs and consumes every other action. When the layout itself holds
        // focus, dispatchKeyEvent has already consumed left, right, centre and Enter, so in that
        // case only down, which moves focus to the seek bar, and up take effect here.
        layout.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction() != KeyEvent.ACTION_DOWN) return true;

            if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                video.seekTo(Math.max(0, video.getCurrentPosition() - 10000));
                showControls.run();
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                video.seekTo(Math.min(video.getDuration(), video.getCurrentPosition() + 10000));
                showControls.run();
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER){
                if(video.isPlaying()){ video.pause(); play.setText("▶"); }
                else { video.start(); play.setText("Ⅱ"); }
                showControls.run();
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                showControls.run();
                seek.requestFocus();
                return true;
            }
            if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
                showControls.run();
                return true;
            }
            return false;
        });

        // A tap on the video toggles the overlay, using the per-screen visibility flag.
        video.setOnClickListener(v -> {
            if(controlsVisible[0]) hideControls.run();
            else showControls.run();
        });

        setContentView(layout);
        // Focus starts on the layout, so the D-pad controls playback straight away rather than
        // moving between buttons.
        layout.requestFocus();

        video.setVideoURI(selectedMovieUri);

        // Keeps the MediaPlayer for speed changes and the progress loop, and records the video
        // size so the layout request re-runs onMeasure with the real aspect ratio.
        video.setOnPreparedListener(mp -> {
            player[0]=mp;
            videoDimensions[0]=mp.getVideoWidth();
            videoDimensions[1]=mp.getVideoHeight();
            video.requestLayout();
            final int resumePosition = getResumePosition(selectedMovieUri);
            totalTime.setText(" / " + formatTime(video.getDuration()));
            Runnable startPlayback = () -> {
                video.start();
                play.setText("Ⅱ");
                handler.post(updateProgress);
                handler.removeCallbacks(hideControls);
                handler.postDelayed(hideControls,4000);
            };
            // Offers to resume only when the saved spot is more than 5 s in and more than 10 s
            // before the end. Example: in a 600000 ms film, 595000 is past 590000, so playback
            // starts from the beginning without a prompt.
            if(resumePosition > 5000 && resumePosition < video.getDuration() - 10000){
                new AlertDialog.Builder(this)
                    .setTitle("Продолжить просмотр?")
                    .setMessage("Продолжить с " + formatTime(resumePosition) + " или начать сначала?")
                    .setPositiveButton("ПРОДОЛЖИТЬ", (dialog, which) -> {
                        video.seekTo(resumePosition);
                        startPlayback.run();
                    })
                    .setNegativeButton("С НАЧАЛА", (dialog, which) -> {
                        // Starting over also zeroes the saved position, so the next opening does
                        // not ask again.
                        saveResumePosition(selectedMovieUri, 0);
                        video.seekTo(0);
                        startPlayback.run();
                    })
                    .setCancelable(false)
                    .show();
            } else {
                startPlayback.run();
            }
        });

        // Logs and shows the error codes, then returns to the library; returning true marks the
        // error handled, so VideoView shows no dialog of its own.
        video.setOnErrorListener((mp,what,extra) -> {
            Log.e("HOME_CINEMA", "Video error: what=" + what + ", extra=" + extra);
            Toast.makeText(this, "Ошибка видео: " + what + " / " + extra, Toast.LENGTH_LONG).show();
            returnToLibrary();
            return true;
        });
    }

/**
 * Positions are stored per URI string; a film never saved gives 0, which is below the 5-second
 * threshold, so no prompt appears.
 */
int getResumePosition(Uri uri){
    return getSharedPreferences("home_cinema", MODE_PRIVATE)
        .getInt("resume_" + uri.toString(), 0);
}

/**
 * apply() writes in the background, so the frequent saves from the progress loop do not block the
 * UI thread.
 */
void saveResumePosition(Uri uri, int position){
    getSharedPreferences("home_cinema", MODE_PRIVATE)
        .edit()
        .putInt("resume_" + uri.toString(), position)
        .apply();
}

/**
 * Negative input is clamped to 0. Example: 3725000 ms is 3725 s, giving "1:02:05"; 65000 gives
 * "01:05". Locale.US keeps the digits ASCII.
 */
String formatTime(int milliseconds){
        int totalSeconds=Math.max(0,milliseconds/1000);
        int hours=totalSeconds/3600;
        int minutes=(totalSeconds%3600)/60;
        int seconds=totalSeconds%60;
        if(hours>0){
            return String.format(Locale.US,"%d:%02d:%02d",hours,minutes,seconds);
        }
        return String.format(Locale.US,"%02d:%02d",minutes,seconds);
    }

    /**
     * Relies on the static MovieServerService.isRunning flag. Stopping clears the flag here and
     * refreshes the labels at once; starting uses a foreground service on Android O and later,
     * then checks the flag after 900 ms and reports failure if it is still false.
     */
    void toggleMovieServer(){
        Intent serviceIntent = new Intent(this, MovieServerService.class);
        if(MovieServerService.isRunning){
            stopService(serviceIntent);
            MovieServerService.isRunning = false;
            updateServerStatus();
        } else {
            serverStatus.setText("Запуск фонового сервера...");
            serverButton.setText("ОСТАНОВИТЬ СЕРВЕР");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            new Handler(getMainLooper()).postDelayed(() -> {
                updateServerStatus();
                if(!MovieServerService.isRunning){
                    serverStatus.setText("Не удалось запустить сервер");
                }
            }, 900);
        }
    }

    void updateServerStatus(){
        // Skips the update when the home screen has not built its views.
        if(serverStatus == null || serverButton == null) return;
        if(MovieServerService.isRunning){
            serverButton.setText("ОСТАНОВИТЬ СЕРВЕР");
            // Shows the address with port 8765, the same port connectToPhone requests.
            serverStatus.setText("Телевизор подключается по адресу:\nhttp://" + getLocalIpAddress() + ":8765");
        } else {
            serverButton.setText("📡  ЗАПУСТИТЬ СЕРВЕР ДЛЯ ТВ");
            serverStatus.setText("Сервер выключен");
        }
    }

    /**
     * Returns the first IPv4 address that is not loopback and lies in a site-local range (10/8,
     * 172.16/12 or 192.168/16); with several, interface order decides. Without one, or on an
     * error, it returns a fallback text instead of an address.
     */
    String getLocalIpAddress(){
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces.hasMoreElements()){
                NetworkInterface ni = interfaces.nextElement();
                Enumeration<InetAddress> addresses = ni.getInetAddresses();
                while(addresses.hasMoreElements()){
                    InetAddress addr = addresses.nextElement();
                    if(addr instanceof Inet4Address && !addr.isLoopbackAddress() && addr.isSiteLocalAddress()){
                        return addr.getHostAddress();
                    }
                }
            }
        } catch(Exception e){}
        return "IP не найден";
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }
}
