/*
 * Shared test helpers (a local HTTP server, XMLTV times, row dumps) plus an end-to-end run of
 * GuideService with a gzip guide and two playlist URLs, one of them missing. Each start reads back
 * the cache header the service saved, and the test checks its cached flag.
 */
package app.guide.cache;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;
import com.taqniaar.asrartv.model.io.models.database.AppDatabase;

import java.io.*;
import java.net.InetSocketAddress;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GuideServiceTest {
    /**
     * NOW is the current time rounded down to a whole hour, so 10:37 becomes 10:00; XMLTV times
     * and minute differences computed from it stay exact.
     */
    static final long H = 3600000, NOW = System.currentTimeMillis() / H * H;

    // serves each path's bytes on 127.0.0.1, and 404 for any other path
    static String serve(Map<String, byte[]> paths) throws IOException {
        // Port 0 lets the system pick a free port; the returned base URL carries the actual port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = paths.get(ex.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // an XMLTV time, in UTC
    static String t(long ms) {
        // No zone suffix is written, which XmlTvParser.time reads as UTC.
        return DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(ms));
    }

    // each row's columns joined by |
    static List<String> rows(AppDatabase db, String sql, String... args) {
        List<String> rows = new ArrayList<>();
        try (Cursor r = db.a.rawQuery(sql, args)) {
            while (r.moveToNext()) {
                StringJoiner row = new StringJoiner("|");
                for (int i = 0; i < r.getColumnCount(); i++)
                    row.add(Objects.toString(r.getString(i), ""));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    static GuideUpdater.CacheHeader start(Context c, Intent intent) throws Exception {
        GuideService s = Robolectric.buildService(GuideService.class, intent).create().startCommand(0, 1).get();
        // Polls at most 300 times, 100 ms apart (30 seconds in all), until the service has stopped
        // itself, then reads the header it wrote.
        for (int i = 0; i < 300 && !shadowOf(s).isStoppedBySelf(); i++) Thread.sleep(100);
        try (ObjectInputStream in = new ObjectInputStream(c.openFileInput("guide_cache_sig"))) {
            return (GuideUpdater.CacheHeader) in.readObject();
        }
    }

    @Test
    public void loadsChannelsFavouritesAndGuide() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (OutputStream out = new GZIPOutputStream(gz)) {
            out.write(("<tv><programme channel=\"CH1\" start=\"" + t(NOW) + "\" stop=\"" + t(NOW + H) + "\"/></tv>").getBytes());
        }
        String url = serve(Map.of("/list.m3u", "#EXTINF:-1 tvg-id=\"ch1\" tvg-shift=\"1\",One\nhttp://s/1\n".getBytes(), "/guide.gz", gz.toByteArray()));
        Intent intent = new Intent(c, GuideService.class).putExtra("playlist", new String[]{url + "/list.m3u", url + "/missing"})
                .putExtra("guide", new String[]{url + "/guide.gz"});
        assertFalse(start(c, intent).cached);
        AppDatabase db = new AppDatabase(c);
        assertEquals(List.of("One"), rows(db, "SELECT name FROM channels"));
        // The guide's CH1 must meet the playlist's ch1 despite the case difference, so the
        // one-hour shift moves the start from NOW to NOW+H.
        assertEquals(List.of("" + (NOW + H)), rows(db, "SELECT start FROM programmes"));
        // The missing playlist URL must appear among the warnings that onErrors logs.
        assertTrue(ShadowLog.getLogsForTag("GuideService").stream().anyMatch(l -> l.msg.contains(url + "/missing failed")));
        assertTrue(c.getFileStreamPath("favorites.json").exists());
        // An unchanged second run reports cached, and after clearCache the third run must report
        // not cached.
        assertTrue(start(c, intent).cached);
        GuideUpdater.clearCache(c);
        assertFalse(start(c, intent).cached);
    }
}
