/*
 * Runs a small HTTP/1.1 server on its own thread that lists a fixed set of movies as JSON and
 * streams any one of them by index, with byte-range support. run() binds the port and hands each
 * accepted socket to a new thread running handle(), which reads the request line and headers,
 * picks a route from the path and always closes the socket at the end. The uris and names lists
 * are shared by all handler threads and are read under a lock on uris. Call start() once, then
 * stopServer() to end the accept loop.
 */
package com.dorlevo.app;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieServer extends Thread {
    private final Context context;
    /**
     * Index-aligned with names: the number in "/video/<id>" and the "id" in the JSON list both
     * select position i in each list.
     */
    private final ArrayList<Uri> uris;
    private final ArrayList<String> names;
    /**
     * Volatile because stopServer writes it from another thread while the accept loop reads it.
     */
    private volatile boolean running = false;
    private ServerSocket serverSocket;
    /**
     * Read only when run() binds the socket, so changing it after start() has no effect on the
     * running server.
     */
    public int port = 8765;

    public MovieServer(Context context, ArrayList<Uri> uris, ArrayList<String> names) {
        this.context = context.getApplicationContext();
        this.uris = uris;
        this.names = names;
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
            running = true;

            while (running) {
                // Blocks until a client connects; when stopServer closes the socket, accept
                // throws, and the catch below ends the loop and logs it.
                Socket socket = serverSocket.accept();
                // A connection that a stopping accept still takes is closed, not answered.
                if (!running) {
                    socket.close();
                    break;
                }
                // Each connection gets its own thread, so a long video transfer does not hold up
                // accepting the next client.
                new Thread(() -> handle(socket)).start();
            }
        } catch (Exception e) {
            running = false;
            Log.e("HOME_CINEMA_SERVER", "Ошибка запуска или работы сервера", e);
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void stopServer() {
        running = false;
        try {
            if (serverSocket != null) {
                // Closing the socket is what wakes the thread blocked in accept; clearing the flag
                // alone would leave it waiting.
                serverSocket.close();
            }
        } catch (Exception ignored) {
        }
    }

    private void handle(Socket socket) {
        try {
            // With a 15 s read timeout, a client that stalls mid-request makes a read throw, and
            // the outer catch closes the socket.
            socket.setSoTimeout(15000);
            socket.setSendBufferSize(1024 * 1024);

            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());

            String requestLine = readLine(in);
            if (requestLine == null) {
                return;
            }

            Log.d("HOME_CINEMA_SERVER", "Request: " + requestLine);
            writeDiagnostic("REQUEST: " + requestLine);

            String[] requestParts = requestLine.split(" ");
            // Only the path is used, so the method and version are ignored. A request line without
            // a space throws here and falls to the outer catch.
            String path = requestParts[1];
            String rangeHeader = null;

            String headerLine;
            // Headers end at the first empty line; readLine also returns an empty string at end of
            // stream, which ends the loop. If several Range headers arrive, the last one is kept.
            while ((headerLine = readLine(in)) != null && !headerLine.isEmpty()) {
                if (headerLine.toLowerCase(Locale.US).startsWith("range:")) {
                    // substring(6) drops the six characters of "range:" whatever their case.
                    rangeHeader = headerLine.substring(6).trim();
                }
            }

            if (path.equals("/") || path.equals("/movies")) {
                JSONArray array = new JSONArray();

                synchronized (uris) {
                    for (int i = 0; i < uris.size(); i++) {
                        JSONObject obj = new JSONObject();
                        obj.put("id", i);
                        obj.put("name", names.get(i));
                        array.put(obj);
                    }
                }

                byte[] body = array.toString().getBytes("UTF-8");
                sendHeaders(out, "200 OK", "application/json; charset=utf-8", body.length);
                out.write(body);
                out.flush();
            } else if (path.startsWith("/video/")) {
                // Any query string is dropped before parsing; a non-numeric id throws and the
                // client gets no response before the socket closes.
                String idPart = path.substring("/video/".length()).split("\\?")[0];
                int id = Integer.parseInt(idPart);

                Uri uri;

                synchronized (uris) {
                    if (id < 0 || id >= uris.size()) {
                        sendError(out, "404 Not Found");
                        return;
                    }

                    uri = uris.get(id);
                }

                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) {
                    sendError(out, "404 Not Found");
                    return;
                }

                // A size of zero or less (unknown or empty) gets a 500, since Content-Length and
                // range bounds are computed from it.
                long total = pfd.getStatSize();

                Log.d("HOME_CINEMA_SERVER", "Video size: " + total + ", URI: " + uri);

                if (total <= 0) {
                    pfd.close();
                    sendError(out, "500 Internal Server Error");
                    return;
                }

                // Without a usable Range header the whole file is sent with 200, from byte 0 to
                // total - 1 inclusive.
                long start = 0;
                long end = total - 1;
                boolean partial = false;

                // Accepts "bytes=start-end", "bytes=start-" and the suffix form "bytes=-n"
                if (rangeHeader != null && rangeHeader.startsWith("bytes=")) {
                    try {
                        String rangeValue = rangeHeader.substring(6).trim();
                        // The limit of 2 keeps everything after the first dash in the second part,
                        // so "bytes=5-6-7" fails in parseLong and gets 416.
                        String[] rangeParts = rangeValue.split("-", 2);

                        if (rangeParts.length != 2) {
                            throw new Exception("Invalid range");
                        }

                        if (rangeParts[0].isEmpty()) {
                            long suffix = Long.parseLong(rangeParts[1]);

                            if (suffix <= 0) {
                                throw new Exception("Invalid suffix");
                            }

                            // With total = 1000, "bytes=-200" gives start 800, end 999;
                            // "bytes=-5000" gives start 0, the whole file.
                            start = Math.max(0, total - suffix);
                            end = total - 1;
                        } else {
                            start = Long.parseLong(rangeParts[0]);

                            if (!rangeParts[1].isEmpty()) {
                                end = Long.parseLong(rangeParts[1]);
                            }
                        }

                        // With total = 1000, "bytes=1000-" gives start 1000 >= total and a 416;
                        // "bytes=500-400" fails because end < start.
                        if (start < 0 || end < start || start >= total) {
                            pfd.close();
                            sendError(out, "416 Range Not Satisfiable");
                            return;
                        }

                        if (end >= total) {
                            // An end past the file is clamped: "bytes=900-2000" with total 1000
                            // becomes 900 to 999.
                            end = total - 1;
                        }

                        partial = true;
                    } catch (Exception e) {
                        pfd.close();
                        sendError(out, "416 Range Not Satisfiable");
                        return;
                    }
                }

                Log.d("HOME_CINEMA_SERVER", "Range request: start=" + start + ", end=" + end + ", length=" + total + ", partial=" + partial);
                writeDiagnostic("RANGE: start=" + start + ", end=" + end + ", length=" + total);

                // Both ends are inclusive, so start 800 and end 999 give 200 bytes.
                long length = end - start + 1;

                String type = context.getContentResolver().getType(uri);

                if (type == null || !type.startsWith("video/")) {
                    // When the resolver gives no video type, one is guessed from the file name's
                    // extension, falling back to video/mp4.
                    String fileName = names.get(id).toLowerCase(Locale.US);

                    if (fileName.endsWith(".mkv")) {
                        type = "video/x-matroska";
                    } else if (fileName.endsWith(".avi")) {
                        type = "video/x-msvideo";
                    } else if (fileName.endsWith(".webm")) {
                        type = "video/webm";
                    } else if (fileName.endsWith(".mov")) {
                        type = "video/quicktime";
                    } else if (fileName.endsWith(".3gp")) {
                        type = "video/3gpp";
                    } else {
                        type = "video/mp4";
                    }
                }

                try (InputStream videoIn = new FileInputStream(pfd.getFileDescriptor())) {
                    if (partial) {
                        out.write("HTTP/1.1 206 Partial Content\r\n".getBytes("UTF-8"));
                    } else {
                        out.write("HTTP/1.1 200 OK\r\n".getBytes("UTF-8"));
                    }

                    out.write(("Content-Type: " + type + "\r\n").getBytes("UTF-8"));
                    out.write(("Content-Length: " + length + "\r\n").getBytes("UTF-8"));
                    out.write("Accept-Ranges: bytes\r\n".getBytes("UTF-8"));

                    if (partial) {
                        out.write(("Content-Range: bytes " + start + "-" + end + "/" + total + "\r\n").getBytes("UTF-8"));
                    }

                    out.write("Connection: close\r\n\r\n".getBytes("UTF-8"));
                    out.flush();

                    long skipped = 0;
                    byte[] buffer = new byte[256 * 1024];

                    // skip may return 0 without reaching the end, so bytes are then read into the
                    // buffer and dropped. Reaching end of stream here throws after headers were
                    // sent, so the client gets headers and no body.
                    while (skipped < start) {
                        long skip = videoIn.skip(start - skipped);

                        if (skip <= 0) {
                            int read = videoIn.read(buffer, 0, (int) Math.min(buffer.length, start - skipped));

                            if (read == -1) {
                                throw new IOException("EOF while seeking");
                            }

                            skip = read;
                        }

                        skipped += skip;
                    }

                    long remaining = length;
                    int read;
                    long totalSent = 0;

                    // Each read is capped by remaining, so no byte past end is written even when
                    // the file has more.
                    while (remaining > 0 && (read = videoIn.read(buffer, 0, (int) Math.min(buffer.length, remaining))) != -1) {
                        out.write(buffer, 0, read);
                        remaining -= read;
                        totalSent += read;
                    }

                    out.flush();

                    Log.d("HOME_CINEMA_SERVER", "Transfer complete: sent=" + totalSent + ", expected=" + length);
                    writeDiagnostic("TRANSFER: sent=" + totalSent + ", expected=" + length);

                    // The file ended before the byte count its stat size promised; this is only
                    // logged, and the client receives fewer bytes than its Content-Length.
                    if (remaining > 0) {
                        Log.e("HOME_CINEMA_SERVER", "Premature EOF: missing=" + remaining);
                        writeDiagnostic("PREMATURE EOF: missing=" + remaining);
                    }
                } finally {
                    pfd.close();
                }
            } else {
                sendError(out, "404 Not Found");
            }
        } catch (Exception e) {
            Log.e("HOME_CINEMA_SERVER", "Request failed", e);
            writeDiagnostic("ERROR: " + e.toString());
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads one byte at a time up to "\n", dropping every "\r" and decoding each byte as one char.
     * Stops after 8193 chars or at end of stream, and returns an empty string, never null, when
     * nothing is read.
     */
    private String readLine(InputStream in) throws Exception {
        StringBuilder builder = new StringBuilder();
        int ch;

        while ((ch = in.read()) != -1) {
            if (ch == '\n') {
                break;
            }

            if (ch != '\r') {
                builder.append((char) ch);
            }

            if (builder.length() > 8192) {
                break;
            }
        }

        return builder.toString();
    }

    /**
     * Every response says "Connection: close" because handle always closes the socket after one
     * request.
     */
    private void sendHeaders(OutputStream out, String status, String type, long length) throws Exception {
        out.write(("HTTP/1.1 " + status + "\r\n").getBytes("UTF-8"));
        out.write(("Content-Type: " + type + "\r\n").getBytes("UTF-8"));
        out.write(("Content-Length: " + length + "\r\n").getBytes("UTF-8"));
        out.write("Connection: close\r\n\r\n".getBytes("UTF-8"));
        out.flush();
    }

    /**
     * Writes the status text itself as a plain-text body; write failures are ignored because the
     * socket is closed right after.
     */
    private void sendError(OutputStream out, String status) {
        try {
            byte[] body = status.getBytes("UTF-8");
            sendHeaders(out, status, "text/plain; charset=utf-8", body.length);
            out.write(body);
            out.flush();
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends one line, prefixed with the current time in milliseconds, to server_log.txt in the
     * app's files directory; any failure is dropped so logging never ends a request.
     */
    private void writeDiagnostic(String text) {
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "server_log.txt"), true)) {
            writer.write(System.currentTimeMillis() + " " + text + "\n");
        } catch (Exception ignored) {
        }
    }
}
