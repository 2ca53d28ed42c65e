/*
 * Downloads one URL to a file on the IntentService worker thread and reports each step by local
 * broadcasts. onHandleIntent takes each request in turn, and download streams the body into
 * TO_PATH plus ".part", renaming it to TO_PATH only once it is complete; any failure deletes the
 * part file and becomes an ERROR broadcast. A cancel cannot wait in the queue behind the download
 * it targets, so onStartCommand records it on the main thread in cancelTimes, which the worker
 * reads before starting and after each read.
 */
package com.brameto.lagujamrudoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time. Every broadcast carries the
 * request's extras back. CANCEL stops a download of FROM_URI started before the cancel's
 * TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.brameto.lagujamrudoffline.FileDownloader.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String EXTRA_FROM_URI = "com.brameto.lagujamrudoffline.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.brameto.lagujamrudoffline.extra.TO_PATH";
    static final String EXTRA_TIMESTAMP = "com.brameto.lagujamrudoffline.extra.TIMESTAMP";
    /**
     * Least gap between PROGRESS broadcasts; the last chunk is reported whatever the gap when the
     * length is known.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * Cancel times by URL. Written by onStartCommand on the main thread while a download runs.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are noted here, on arrival, because the worker is busy with the download they
        // target and would reach the queued cancel only after that download ends.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            if (from != null) {
                // With no TIMESTAMP the cancel time is now, so it stops every request of that URL
                // stamped up to this moment. A new entry replaces any earlier one for the URL.
                cancelTimes.put(from, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // Queues every intent, cancels included; onHandleIntent drops the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String from, long timestamp) {
        Long cancelTime = cancelTimes.get(from);
        // Requests stamped at or before the cancel are cancelled: a cancel at 1500 stops requests
        // stamped 1000 or 1500 but not a later one stamped 2000, so a URL can be downloaded again
        // after a cancel.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        File part = new File(intent.getStringExtra(EXTRA_TO_PATH) + ".part");
        try {
            download(intent, part);
        } catch (IOException | RuntimeException e) {
            part.delete();
            broadcast(reply("ERROR", intent).putExtra("com.brameto.lagujamrudoffline.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }

    private void download(Intent request, File part) throws IOException {
        String from = request.getStringExtra(EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(EXTRA_TO_PATH));
        // A request with no TIMESTAMP counts as 0, so any recorded cancel of its URL stops it.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
        if (isCancelled(from, timestamp)) {
            broadcast(reply("CANCELLED", request));
            return;
        }
        if (target.exists() && !request.getBooleanExtra("com.brameto.lagujamrudoffline.extra.OVERWRITE", false)) {
            throw new IOException("File exists: " + target);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            String accept = request.getStringExtra("com.brameto.lagujamrudoffline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra("com.brameto.lagujamrudoffline.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "Text/HTML; charset=utf-8" becomes "text/html", so
            // the refused entries must be lowercase to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // -1 when the server gives no length; then done never equals total and only the timer
            // triggers reports.
            long total = connection.getContentLength();
            broadcast(reply("DOWNLOADING", request));

            long done = 0;
            // Starting at 0 makes the first chunk always report.
            long reported = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // Checked after each read, so a cancel takes effect within one chunk and that
                    // chunk is not written.
                    if (isCancelled(from, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - reported >= PROGRESS_INTERVAL_MILLISECS || done == total) {
                        reported = now;
                        broadcast(reply("PROGRESS", request)
                                .putExtra("com.brameto.lagujamrudoffline.extra.PROGRESS_BYTES", done)
                                .putExtra("com.brameto.lagujamrudoffline.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // The streams are closed by now, so the part file is complete before it is deleted or
            // renamed.
            if (cancelled) {
                part.delete();
                broadcast(reply("CANCELLED", request));
            } else if (part.renameTo(target)) {
                broadcast(reply("DOWNLOADED", request));
            } else {
                throw new IOException("Unable to write " + target);
            }
        } finally {
            // Runs also when the status or content-type check throws.
            connection.disconnect();
        }
    }

    private static Intent reply(String name, Intent request) {
        // The action is the prefix plus "broadcast." plus the name, e.g.
        // ...FileDownloader.broadcast.PROGRESS; it carries all of the request's extras, so
        // receivers tell requests apart by FROM_URI and TO_PATH.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
