/*
 * Runs each request in turn, collecting failures in errors instead of stopping, and compares every
 * Content-Length with the one stored for its URL. It returns null when every request succeeded
 * with a known, unchanged length; otherwise it returns the open body streams.
 */
package app.tv.core.net;

import android.content.Context;
import android.content.SharedPreferences;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// downloads playlist sources; the Content-Length of each is kept per URL to tell when none changed
public class StreamLoader {
    public final HashMap<Request, Throwable> errors = new HashMap<>();
    private final Context context;
    private final OkHttpClient client;

    public StreamLoader(Context context, OkHttpClient client) {
        this.context = context;
        this.client = client;
    }

    public InputStream[] load(Request[] requests) {
        SharedPreferences lengths = context.getSharedPreferences("stream_lengths", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = lengths.edit();
        List<Response> responses = new ArrayList<>();
        boolean unchanged = true;
        for (Request request : requests) {
            try {
                Response response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("HTTP " + response.code() + " from " + request.url());
                }
                long length = response.body().contentLength();
                // A length of -1 (unknown) or a URL seen for the first time never counts as
                // unchanged; a stored 800 and a received 800 keep the flag, while a received 900
                // clears it.
                unchanged &= length != -1 && length == lengths.getLong(request.url().toString(), -1);
                editor.putLong(request.url().toString(), length);
                responses.add(response);
            } catch (Throwable t) {
                errors.put(request, t);
                unchanged = false;
            }
        }
        // With no requests the flag stays true and null is returned; the bodies are closed here
        // because none is handed back.
        if (unchanged) {
            for (Response response : responses)
                response.close();
            return null;
        }
        // New lengths are saved only when streams are returned.
        editor.apply();
        // Streams follow request order but skip failed requests, so an index here need not match
        // the request index; the caller owns the streams and must close them.
        InputStream[] streams = new InputStream[responses.size()];
        for (int i = 0; i < streams.length; i++)
            streams[i] = responses.get(i).body().byteStream();
        return streams;
    }
}
