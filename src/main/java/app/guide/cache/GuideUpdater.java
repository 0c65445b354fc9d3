/*
 * Downloads XMLTV guides, parses them into Programme rows and writes them to the database in
 * batches of 1000, shifting times by a global and a per-channel offset. fetch builds a cache
 * header keyed on the requests and skips sources whose content length matches the previous header.
 * Other sources have their bodies streamed into parseGuide, decompressed when they look gzipped.
 * parseGuide first copies the body to the private file guide_file and parses only when its size
 * differs from the previous file. fetch reads programmeCount before and after each source to count
 * the sources that added nothing.
 */
package app.guide.cache;

import android.content.Context;
import android.text.TextUtils;

import b.y.v;

import com.google.common.io.ByteStreams;
import com.taqniaar.asrartv.model.internal.epg.XmlTvParser;
import com.taqniaar.asrartv.model.io.models.database.AppDatabase;

import app.tv.core.data.guide.db.room.dao.ChannelDao;
import app.tv.core.data.guide.db.room.dao.GuideDao;
import app.tv.core.data.guide.db.room.dao.GuideDaoImpl;
import app.tv.core.data.guide.db.room.entity.ChannelRow;
import app.tv.core.data.guide.db.room.entity.Programme;
import app.tv.core.data.guide.db.room.entity.ProgrammeBase;
import app.tv.core.data.guide.util.ProgrammeBuffer;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

public class GuideUpdater {

    // when set, parsing sleeps briefly after each programme
    public static final AtomicBoolean paused = new AtomicBoolean(false);

    public final void parseGuide(InputStream stream, AppDatabase db, Context c)
            throws XmlTvParser.XmlTvParseException, IOException {
        Objects.requireNonNull(stream, "The stream cannot be null");
        long start;
        try {
            // A missing file has length 0 and a failed lookup gives -1, so a 0-byte download with
            // no previous file is also treated as unchanged.
            start = c.getFileStreamPath("guide_file").length();
        } catch (Throwable t) {
            start = -1;
        }
        try {
            c.deleteFile("guide_file");
        } catch (Exception ignored) {}
        long bytes;
        try (OutputStream fos = c.openFileOutput("guide_file", Context.MODE_PRIVATE)) {
            bytes = ByteStreams.copy(stream, fos);
            stream.close();
        }
        InputStream newStream;
        // Only the byte count is compared: a previous file of 48,000 bytes and a new download of
        // 48,000 bytes skip parsing, and the stored guide stays as it was.
        if (bytes == start)
            // same size as the previous guide file
            newStream = null;
        else
            newStream = new BufferedInputStream(c.openFileInput("guide_file"));

        if (newStream == null)
            return;

        final ChannelDao channelDao = db.channelDao();
        final GuideDao guideDao = db.guideDao();
        // An empty guide table means a fresh load; each batch then also runs cleanUp and compact,
        // and the clear step after parsing is skipped.
        final boolean didClear = guideDao.count() == 0;
        guideDao.compact();
        long ms = new Date().getTime();
        // programmes that ended more than 12 hours ago are skipped
        long now = ms - 43200000L;
        ProgrammeBuffer<Programme> buffer = new ProgrammeBuffer<>(1000);
        // Looks up offsets only for the distinct channel ids present in the batch being flushed.
        buffer.onFlush = list -> {
            HashSet<String> channelIds = new HashSet<>();
            for (ProgrammeBase b : list)
                channelIds.add(b.channelId);
            List<ChannelRow> rows = channelDao.getOffsets(channelIds.toArray(new String[0]));

            HashMap<String, Float> channelMap = new HashMap<>();
            for (ChannelRow row : rows)
                channelMap.put(row.channelId, row.offset);

            rows.clear();

            // shift by the global offset and by the channel's offset in hours
            for (Programme p : list) {
                p.start += offsetMillis;
                p.end += offsetMillis;

                Float offset = channelMap.get(p.channelId);
                if (offset == null) continue;
                float hours = offset;
                // Hours are rounded to whole minutes: 1.5 gives 90 minutes, or 5,400,000 ms, and
                // -0.25 gives -15 minutes. Channels with no offset row keep only the global shift.
                long offsetMinutes = Math.round(hours * 60);
                long offsetMS = TimeUnit.MINUTES.toMillis(offsetMinutes);
                p.start += offsetMS;
                p.end += offsetMS;
            }
            if (listener != null)
                listener.onProgress(programmeCount + 1);
            GuideDaoImpl impl = (GuideDaoImpl) guideDao;
            impl.database.b();
            impl.database.c();
            try {
                // The batch insert sits between the database calls, and f() is in finally so it
                // runs even if the insert throws.
                impl.insertionAdapter.a(list);
                impl.database.n();
            } finally {
                impl.database.f();
            }
            if (didClear) {
                guideDao.cleanUp();
                guideDao.compact();
            }
        };

        // Reset for each guide so the catch below can tell whether this parse produced anything.
        hasProgrammes = false;
        try (newStream) {
            XmlTvParser.parse(newStream, NoOpChannelListener.INSTANCE, event -> {
                // Drops programmes that stop at or before the cutoff; with the clock at 20:00, one
                // ending at 07:30 that day is skipped and one ending at 08:30 is kept.
                if (event.stop <= now) return;
                hasProgrammes = true;
                Programme p = new Programme();
                p.genres = TextUtils.join(",", event.categories == null ? new String[0] : event.categories);
                p.title = event.title != null ? event.title : "";
                p.channelId = event.channel != null ? event.channel.toLowerCase() : "";
                p.description = event.description != null ? event.description : "";
                p.extraInfo = event.extraInfo != null ? event.extraInfo : "";
                p.start = event.start;
                p.end = event.stop;
                buffer.items.add(p);
                if (buffer.items.size() >= buffer.capacity)
                    buffer.flush();
                programmeCount++;
                if (paused.get()) {
                    try {
                        Thread.sleep(5);
                    } catch (Exception ignored) {}
                }
            });
        } catch (Throwable t) {
            // A parse error is rethrown only when no programme was accepted; otherwise the
            // programmes read so far are kept and stored.
            if (!hasProgrammes) throw t;
        }
        // Runs after parsing, so programmes added after the last full batch (345 of a
        // 2,345-programme guide) are also flushed.
        buffer.flush();
        // When the table held data before this parse, the clear statement runs after the new rows
        // are inserted, followed by cleanUp. f() and clearStatement.a(statement) are in finally so
        // they run even if execution throws.
        if (!didClear) {
            GuideDaoImpl impl = (GuideDaoImpl) guideDao;
            impl.database.b();
            b.w.a.f_2 statement = impl.clearStatement.a();
            impl.database.c();
            try {
                ((b.w.a.g.f_2) statement).b();
                impl.database.n();
            } finally {
                impl.database.f();
                impl.clearStatement.a(statement);
            }
            guideDao.cleanUp();
        }
        newStream.close();
        guideDao.compact();
    }

    public static class CountPair {
        public final int first, second;

        public CountPair(int f, int s) {
            first = f;
            second = s;
        }
    }

    public int programmeCount = 0;

    public boolean hasProgrammes = false;
    public ProgressListener listener;

    public interface ProgressListener { void onProgress(int i); }

    // in milliseconds
    public long offsetMillis = 0;

    public static void clearCache(Context c) {
        try {
            c.deleteFile("guide_cache_sig");
        } catch (Exception ignored) {}
    }

    public static class CacheHeader implements Serializable {
        public final String key;
        public HashMap<String, Long> channels;
        public boolean cached = false;
        /**
         * fetch stores here the number of requests that added no programmes.
         */
        public int channelCount;
        public CacheHeader(String key, HashMap<String, Long> channels) {
            this.key = key;
            this.channels = channels;
        }
    }

    public final boolean isGzipped(Response response, String url) {
        String type = response.header("Content-Type");
        if (type == null) type = "";
        String encoding = response.header("Content-Encoding");
        if (encoding == null) encoding = "";
        String header = response.header("Content-Disposition");
        if (header == null) header = "";
        // Any one signal is enough: a Content-Type of application/x-gzip, a Content-Encoding of
        // gzip, or a URL ending in .gz.
        return type.contains("gzip") || encoding.contains("gzip") || header.contains("gzip") || url.endsWith(".gz");
    }

    public final Request[] buildRequests(String[] urls, String[] userAgents) {
        List<Request> requests = new ArrayList<>();
        // urls and userAgents are paired by index, so their lengths must match.
        if (userAgents.length != urls.length) throw new IllegalArgumentException("Each url must have a user agent");

        for (int i = 0; i < urls.length; i++) {
            try {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(urls[i]);
                requestBuilder.addHeader("User-Agent", userAgents[i]);
                // Because Accept-Encoding is set explicitly, OkHttp leaves the body compressed,
                // which is why fetch checks isGzipped and unwraps the body itself.
                requestBuilder.addHeader("Accept-Encoding", "gzip");
                requests.add(requestBuilder.build());
            } catch (Throwable ignored) {}
        }

        return requests.toArray(new Request[0]);
    }

    public final CacheHeader fetch(Request[] urls, AppDatabase db, Context context, CacheHeader cache) {
        OkHttpClient client = v.b().build();
        boolean emptyCache = cache == null;

        // the cache key is the MD5 of all urls and user agents
        StringBuilder keyBuilder = new StringBuilder();
        for (Request obj : urls) {
            keyBuilder.append(obj.url());
            if (obj.header("User-Agent") != null)
                keyBuilder.append(obj.header("User-Agent"));
        }
        String key = keyBuilder.toString();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(key.getBytes());
            byte[] md5 = digest.digest();
            // Signum 1 keeps the value positive, and toString(16) drops leading zeros, so the key
            // can be shorter than 32 hex digits; if MD5 is unavailable the key stays as the raw
            // concatenation.
            BigInteger bi = new BigInteger(1, md5);
            key = bi.toString(16);
        } catch (Exception ignored) {}
        // A different key means a different set of sources, so the old lengths are discarded.
        if (cache == null || !Objects.equals(key, cache.key))
            cache = new CacheHeader(key, new HashMap<>());

        if (cache.channels == null)
            cache.channels = new HashMap<>();

        CacheHeader newCache = new CacheHeader(key, new HashMap<>());

        int empty = 0;
        for (Request url : urls) {
            int start = programmeCount;
            try {
                Call call = client.newCall(url);
                try (Response response = call.execute()) {
                    ResponseBody body = response.body();
                    Objects.requireNonNull(body, "The body response is null");
                    long length = body.contentLength();
                    newCache.channels.put(url.url().toString(), length);
                    Long recordedLength = cache.channels.get(url.url().toString());
                    // A source counts as unchanged only when a cache was passed in and both
                    // lengths match and are known; a -1 length always leads to a parse.
                    if (!emptyCache && recordedLength != null && recordedLength == length && length != -1) {
                        // Once a source is unchanged, a later changed source restarts fetch with
                        // no cache, so every source is downloaded and parsed again; with A
                        // unchanged and B changed, both are reparsed.
                        newCache.cached = true;
                    } else if (!newCache.cached) {
                        if (isGzipped(response, url.url().toString())) {
                            parseGuide(new GZIPInputStream(body.byteStream()), db, context);
                            body.close();
                        } else {
                            parseGuide(body.byteStream(), db, context);
                            body.close();
                        }
                    } else
                        return fetch(urls, db, context, null);
                }
            } catch (Throwable ignored) {}
            // Failures are swallowed, so a failed source counts as empty, as does one skipped by
            // the length check or by parseGuide's file-size match.
            int count = programmeCount - start;
            if (count == 0)
                empty++;
        }

        newCache.channelCount = empty;
        return newCache;
    }
}
