/*
 * Downloads a set of guide requests through a StreamLoader and feeds each returned stream into the
 * shared cache store, collecting failures per Request in a DownloadResult. The cache store must be
 * a StreamCache: download casts it outside the try, so any other type throws ClassCastException to
 * the caller. download sets the store's listener, and sets its sourceIndex before each load.
 */
package app.guide.cache;

import android.content.Context;

import b.y.v;

import app.tv.core.data.source.stream.CacheStore;
import app.tv.core.data.source.stream.StreamListener;
import app.tv.core.data.source.stream.impl.StreamCache;
import app.tv.core.net.StreamLoader;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Objects;

public class GuideDownloader {

    public static class DownloadResult {
        // source to exception
        public final HashMap<Request, Throwable> errors = new HashMap<>();
        public final HashMap<String, Long> cacheLengths = new HashMap<>();

        public HashMap<Request, Throwable> getErrors() {
            return errors == null ? new HashMap<>() : errors;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "errors=" + errors +
                    ", cacheLengths=" + cacheLengths +
                    ", total=" + total +
                    ", cached=" + cached +
                    '}';
        }

        public int total;
        public boolean cached = false;
    }

    public final CacheStore cacheStore;

    public GuideDownloader(CacheStore c) {
        cacheStore = c;
        client = v.b().build();
    }

    public final OkHttpClient client;

    public DownloadResult download(Context c, Request[] urls, StreamListener listener) {
        Objects.requireNonNull(urls);
        StreamLoader loader = new StreamLoader(c, client);
        ((StreamCache) cacheStore).listener = listener;
        DownloadResult result = new DownloadResult();
        // Counts every request passed in, including ones that later fail.
        result.total = urls.length;
        try {
            InputStream[] calls = loader.load(urls);
            HashMap<Request, Throwable> loaderErrors = loader.errors;
            result.errors.putAll(loaderErrors == null ? new HashMap<>() : loaderErrors);
            // no streams means the sources are cached
            if (calls == null) {
                result.cached = true;
                return result;
            }
            for (int i = 0; i < calls.length; i++) {
                ((StreamCache) cacheStore).sourceIndex = i;
                try {
                    ((StreamCache) cacheStore).load(calls[i]);
                } catch (IOException ex) {
                    // A failed stream is charged to the request at the same index; an index beyond
                    // the request array is not recorded.
                    if (i < urls.length)
                        result.errors.put(urls[i], ex);
                }
            }

        } catch (Throwable t) {
            // Any other failure is recorded for every request, replacing an earlier per-stream
            // error for the same Request.
            for (Request source : urls)
                result.errors.put(source, t);
        }
        return result;
    }
}
