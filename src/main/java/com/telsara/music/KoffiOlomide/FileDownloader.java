/*
 * An IntentService, so requests queue and run one after another on its worker thread. Each request
 * connects to FROM_URI and rejects error codes and unwanted content types before touching the
 * target file. It then streams the body to TO_PATH while broadcasting progress. Every broadcast
 * copies the request's extras, so a receiver can match it to its request by any extra it sent.
 */
package com.telsara.music.KoffiOlomide;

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
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED or ERROR as local broadcasts that carry all of the request's extras.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The action is the broadcast prefix plus name, for example DOWNLOADED; a receiver's
     * IntentFilter must list CATEGORY_DEFAULT to match it.
     */
    private Intent result(Intent request, String name) {
        Intent intent = new Intent("com.telsara.music.KoffiOlomide.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = request.getStringExtra("com.telsara.music.KoffiOlomide.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.telsara.music.KoffiOlomide.extra.TO_PATH"));

        // Without OVERWRITE, a file already at TO_PATH is kept and counts as downloaded.
        if (!request.getBooleanExtra("com.telsara.music.KoffiOlomide.extra.OVERWRITE", false) && file.exists()) {
            broadcastManager.sendBroadcast(result(request, "DOWNLOADED"));
            return;
        }

        // Sent before the connection opens, so a receiver may see DOWNLOADING followed directly by
        // ERROR.
        broadcastManager.sendBroadcast(result(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                    request.getStringExtra("com.telsara.music.KoffiOlomide.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Only codes of 400 and above count as failure here.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> badTypes =
                    request.getStringArrayListExtra("com.telsara.music.KoffiOlomide.extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off before comparing: a type of audio/mpeg; charset=x is checked
            // as audio/mpeg, by an exact, case-sensitive match against the list.
            if ((type != null) && (badTypes != null) && badTypes.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1 and a
            // percentage needs a check for that.
            long total = connection.getContentLength();
            long completed = 0;
            InputStream in = connection.getInputStream();
            try {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    completed += count;
                    // One PROGRESS per read of up to 8192 bytes: a 1,048,576-byte body sends at
                    // least 128 of them, each with the running byte count.
                    Intent progress = result(request, "PROGRESS");
                    progress.putExtra("com.telsara.music.KoffiOlomide.extra.PROGRESS_BYTES", completed);
                    progress.putExtra("com.telsara.music.KoffiOlomide.extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
                out.close();
            }
            finally {
                in.close();
            }
            // Sent after both streams are closed, so the file is complete when receivers hear of
            // it.
            broadcastManager.sendBroadcast(result(request, "DOWNLOADED"));
        }
        catch (IOException ex) {
            // A partly written file is removed.
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException closeEx) {
                    // Deleted below all the same.
                }
                // out is set only once the file is opened. A failure before that, such as an HTTP
                // error, a rejected type or a failed open, leaves any file already at TO_PATH in
                // place.
                file.delete();
            }
            Intent error = result(request, "ERROR");
            // ex.toString() carries the exception's class name as well as its message.
            error.putExtra("com.telsara.music.KoffiOlomide.extra.ERROR_MESSAGE", ex.toString());
            broadcastManager.sendBroadcast(error);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
