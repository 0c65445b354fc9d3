package app.tv.core.net;

import android.content.Context;
import android.content.SharedPreferences;

import i.c0;
import i.w;
import i.z;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// downloads playlist sources; the Content-Length of each is kept per URL to tell when none changed
public class StreamLoader {
    public final HashMap<z, Throwable> errors = new HashMap<>();
    private final Context context;
    private final w client;

    public StreamLoader(Context context, w client) {
        this.context = context;
        this.client = client;
    }

    public InputStream[] load(z[] requests) {
        SharedPreferences lengths = context.getSharedPreferences("stream_lengths", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = lengths.edit();
        List<c0> responses = new ArrayList<>();
        boolean unchanged = true;
        for (z request : requests) {
            try {
                c0 response = client.a(request).a();
                if (response.e < 200 || response.e >= 300) {
                    response.close();
                    throw new IOException("HTTP " + response.e + " from " + request.a.h);
                }
                long length = response.k.l();
                unchanged &= length != -1 && length == lengths.getLong(request.a.h, -1);
                editor.putLong(request.a.h, length);
                responses.add(response);
            } catch (Throwable t) {
                errors.put(request, t);
                unchanged = false;
            }
        }
        if (unchanged) {
            for (c0 response : responses)
                response.close();
            return null;
        }
        editor.apply();
        InputStream[] streams = new InputStream[responses.size()];
        for (int i = 0; i < streams.length; i++)
            streams[i] = responses.get(i).k.j();
        return streams;
    }
}
