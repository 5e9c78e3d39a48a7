/*
 * Keeps the movie server alive as a foreground service: onCreate shows an ongoing notification,
 * takes a partial wake lock and a Wi-Fi lock, and starts a MovieServer built from the movie list
 * saved in shared preferences. 1200 ms later it advertises the server on the local network through
 * NSD, and 500 ms after start it copies the server's state into the static isRunning flag.
 * onDestroy cancels pending callbacks, withdraws the NSD service, stops the server and releases
 * both locks.
 */
package com.dorlevo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieServerService extends Service {
    /**
     * Static so other components can read it without binding; set 500 ms after the server starts
     * and cleared in onDestroy.
     */
    public static volatile boolean isRunning = false;

    private MovieServer movieServer;
    private NsdManager nsdManager;
    private NsdManager.RegistrationListener registrationListener;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();

        createNotificationChannel();

        Notification notification;

        // Channels exist only from API 26, so older versions use the builder without a channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, "home_cinema_server")
                    .setContentTitle("HOME CINEMA")
                    .setContentText("Сервер работает — телевизор подключён")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle("HOME CINEMA")
                    .setContentText("Сервер работает — телевизор подключён")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setOngoing(true)
                    .build();
        }

        // Must run early in onCreate so the service is in the foreground before the slower setup
        // below.
        startForeground(1, notification);

        // One try covers both locks, so a failure on the wake lock also skips the Wi-Fi lock, and
        // the service continues without them.
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HOME_CINEMA:Server");
            wakeLock.acquire();

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "HOME_CINEMA:Wifi");
            wifiLock.acquire();
        } catch (Exception ignored) {
        }

        // Created before startMovieServer, which posts its delayed status check through this
        // handler.
        handler = new Handler(getMainLooper());
        startMovieServer();

        // Advertising waits 1200 ms after the server thread starts.
        handler.postDelayed(this::registerNetworkService, 1200);
    }

    private void registerNetworkService() {
        Log.d("HOME_CINEMA_NSD", "Начинаем регистрацию NSD");

        try {
            nsdManager = (NsdManager) getSystemService(Context.NSD_SERVICE);

            NsdServiceInfo serviceInfo = new NsdServiceInfo();
            serviceInfo.setServiceName("HOME-CINEMA");
            serviceInfo.setServiceType("_dorlevo._tcp.");
            // Hard-coded to match MovieServer's default port, since the server's port field is not
            // read here.
            serviceInfo.setPort(8765);

            registrationListener = new NsdManager.RegistrationListener() {
                @Override
                public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    Log.e("HOME_CINEMA_NSD", "Ошибка регистрации: " + errorCode);
                }

                @Override
                public void onServiceRegistered(NsdServiceInfo serviceInfo) {
                    Log.d("HOME_CINEMA_NSD", "Телефон объявлен в сети: " + serviceInfo.getServiceName() + " тип=" + serviceInfo.getServiceType());
                }

                @Override
                public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
                }

                @Override
                public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
                }
            };

            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        } catch (Exception e) {
            Log.e("HOME_CINEMA_NSD", "Не удалось объявить телефон", e);
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "home_cinema_server",
                    "HOME CINEMA сервер",
                    NotificationManager.IMPORTANCE_LOW
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    private void startMovieServer() {
        try {
            SharedPreferences preferences = getSharedPreferences("home_cinema", MODE_PRIVATE);
            // With no saved list the default "[]" gives empty lists, so the server still starts
            // and answers with an empty JSON array.
            String json = preferences.getString("movie_list", "[]");
            JSONArray movies = new JSONArray(json);

            ArrayList<Uri> uris = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();

            for (int i = 0; i < movies.length(); i++) {
                JSONObject object = movies.getJSONObject(i);
                uris.add(Uri.parse(object.getString("uri")));
                // Entries without a "name" get a default title; a missing "uri" throws and stops
                // the service through the catch below.
                names.add(object.optString("name", "Фильм"));
            }

            movieServer = new MovieServer(this, uris, names);
            movieServer.start();

            // The server sets its own flag on its thread only after binding, so reading it right
            // after start() would most likely return false.
            handler.postDelayed(() -> {
                isRunning = movieServer != null && movieServer.isRunning();
            }, 500);
        } catch (Exception e) {
            Log.e("HOME_CINEMA_NSD", "Ошибка запуска MovieServerService", e);
            // Any failure reading the list or starting the thread stops the service.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it kills it; onCreate then rebuilds
        // everything from the saved list.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        // Removes the pending NSD registration and status update, so neither runs after the
        // service is destroyed.
        handler.removeCallbacksAndMessages(null);

        try {
            if (nsdManager != null && registrationListener != null) {
                nsdManager.unregisterService(registrationListener);
            }
        } catch (Exception ignored) {
        }

        if (movieServer != null) {
            // Closes the server socket; handler threads already streaming continue until their
            // transfer ends.
            movieServer.stopServer();
            movieServer = null;
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
