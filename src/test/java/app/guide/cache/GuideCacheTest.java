/*
 * Drives FavoritesManager, GuideDownloader and GuideUpdater directly against an AppDatabase in the
 * Robolectric application and checks stored rows with GuideServiceTest's helpers. JUnit builds a
 * new instance for each test, so every test gets its own manager and updater.
 */
package app.guide.cache;

import static app.guide.cache.GuideServiceTest.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.taqniaar.asrartv.model.internal.epg.XmlTvParser;
import com.taqniaar.asrartv.model.io.models.database.AppDatabase;

import app.tv.core.data.guide.db.room.entity.*;
import app.tv.core.data.guide.util.ProgrammeBuffer;
import app.tv.core.data.source.stream.impl.StreamCache;

import java.io.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

// the favourites, channel list, guide and request jobs, each through the classes the service joins
@RunWith(RobolectricTestRunner.class)
public class GuideCacheTest {
    final Context c = RuntimeEnvironment.getApplication();
    final AppDatabase db = new AppDatabase(c);
    final FavoritesManager favorites = new FavoritesManager(new GuideDownloader(new StreamCache()), db.channelDao());
    final GuideUpdater updater = new GuideUpdater();

    @Test
    public void loadsFavouritesAndAgesTheHistory() throws Exception {
        ChannelInfo fav = new ChannelInfo();
        fav.name = "Fav";
        db.channelDao().insertAll(List.of(fav));
        db.a.execSQL("UPDATE channels SET favorite = 1");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(new ArrayList<>(List.of("Old")));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Stores a Java-serialized list holding "Old" as Base64 under the history key; loading
        // must merge it with the database favourite and then remove the key.
        prefs.edit().putString("serialized_favorites_names", Base64.encodeToString(bytes.toByteArray(), 0)).commit();
        assertEquals(Set.of("Fav", "Old"), favorites.loadSerializedFavorites(c));
        assertFalse(prefs.contains("serialized_favorites_names"));
        // A value that is not serialized data is ignored, leaving only the database favourite.
        prefs.edit().putString("serialized_favorites_names", "not serialized").commit();
        assertEquals(Set.of("Fav"), favorites.loadSerializedFavorites(c));

        // An unreadable favorites.json must not stop the count update, and the file must exist
        // afterwards.
        java.nio.file.Files.writeString(c.getFileStreamPath("favorites.json").toPath(), "{");
        FavoritesManager.updateFavoriteCounts(c, Set.of("Fav", "Old"), 3);
        // With a limit of 3, a name missing from later calls still comes back in two of them and
        // is gone in the third.
        for (int i = 0; i < 2; i++)
            assertEquals(Set.of("Fav", "Old"), FavoritesManager.updateFavoriteCounts(c, Set.of("Fav"), 3));
        assertEquals(Set.of("Fav"), FavoritesManager.updateFavoriteCounts(c, Set.of("Fav"), 3));
        assertTrue(c.getFileStreamPath("favorites.json").exists());
    }

    @Test
    public void downloadsPlaylistsIntoChannelRows() throws Exception {
        // This blank row must be gone after the download, since the expected rows hold only the
        // three parsed channels.
        db.channelDao().insertAll(List.of(new ChannelInfo()));
        String url = serve(Map.of("/1.m3u", ("#EXTM3U\n#EXTINF:-1 tvg-id=\"News.uk\" tvg-logo=\"l\" group-title=\"News, UK\" channel-id=\"n1\""
                        + " tvg-shift=\"1.5\" catchup=\"c\" tvg-language=\"en\" user-agent=\"UA\" referrer=\"r\",BBC\nhttp://s/1\n"
                        + "#EXTINF:-1 channel-id=\"Sport1\",Sport\n#EXTVLCOPT:http-user-agent=VLC\nhttp://s/2\n").getBytes(),
                "/2.m3u", "#EXTINF:-1,Film\nhttp://s/3\n".getBytes()));
        okhttp3.Request[] requests = updater.buildRequests(new String[]{url + "/1.m3u", url + "/2.m3u", url + "/404"}, new String[]{"A", "A", "A"});
        ProgrammeBuffer<ChannelBase> buffer = new ProgrammeBuffer<>(2);
        buffer.onFlush = favorites::saveChannels;
        GuideDownloader.DownloadResult result = favorites.parser.download(c, requests, ch -> favorites.addChannel(buffer, ch));
        buffer.flush();
        // Only the /404 URL fails; the other two sources still deliver their channels.
        assertEquals(Set.of(requests[2]), result.getErrors().keySet());
        // Columns are number, name, logo, groupName, epgKey, url, shift, catchup, sourceId,
        // userAgent, referrer, language and favorite; numbering runs on across sources, and the
        // quoted comma stays inside "News, UK".
        List<String> expected = List.of("1|BBC|l|News, UK|News.uk|http://s/1|1.5|c|n1|UA|r|en|0",
                "2|Sport|||sport1|http://s/2|0||Sport1|VLC|||0", "3|Film||||http://s/3|0||||||0");
        assertEquals(expected, rows(db, "SELECT * FROM channels"));
        // as the next start of the service does
        buffer.onFlush = new FavoritesManager(favorites.parser, db.channelDao())::saveChannels;
        // Only the two URLs that answered are repeated; the download must report cached without
        // passing any channel to the callback, and the rows must stay as they were.
        assertTrue(favorites.parser.download(c, Arrays.copyOf(requests, 2), ch -> fail()).cached);
        buffer.flush();
        assertEquals(expected, rows(db, "SELECT * FROM channels"));
    }

    static String programme(String channel, long start, String zone, long stop, String inner) {
        return "<programme channel=\"" + channel + "\" start=\"" + t(start) + zone + "\" stop=\"" + t(stop) + "\">" + inner + "</programme>";
    }

    void parse(String xml) throws Exception {
        updater.parseGuide(new ByteArrayInputStream(xml.getBytes()), db, c);
    }

    List<String> programmes() {
        // Start appears in whole minutes from NOW, so a start 91 minutes after NOW reads 91.
        return rows(db, "SELECT channelId, (start - ?) / 60000, title, genres, description, extraInfo FROM programmes ORDER BY id", "" + NOW);
    }

    @Test
    public void parsesOffsetsAndReplacesOverlappingProgrammes() throws Exception {
        ChannelInfo shifted = new ChannelInfo();
        shifted.epgKey = "B";
        shifted.shift = 1.5f;
        db.channelDao().insertAll(List.of(shifted));
        updater.offsetMillis = 60000;
        // b's start carries +0100 and so gives NOW; the upper-case key B still matches, adding 90
        // minutes of shift plus the 1-minute offset, which gives 91. Channel a has no row, so only
        // the minute applies: -60 + 1 = -59. The first a programme ended 13 hours ago, more than
        // the 12 hours cleanUp keeps, and must be absent.
        parse("<tv>" + programme("a", NOW - 20 * H, "", NOW - 13 * H, "")
                + programme("a", NOW - H, "", NOW + H, "<title>Now</title><desc>D</desc><sub-title>S</sub-title><category>News</category><category>Sport</category>")
                + programme("b", NOW + H, " +0100", NOW + H, "") + "</tv>");
        assertEquals(List.of("a|-59|Now|News,Sport|D|S", "b|91||||"), programmes());

        updater.offsetMillis = 0;
        String second = "<tv>" + programme("a", NOW, "", NOW + 2 * H, "") + "</tv>";
        // The new a, from NOW to NOW+2H, overlaps the stored one (NOW-59 min to NOW+61 min), so
        // only the new one remains, listed after b by id.
        parse(second);
        assertEquals(List.of("b|91||||", "a|0||||"), programmes());
        int parsed = updater.programmeCount;
        // Parsing the same guide again must leave programmeCount unchanged.
        parse(second);
        assertEquals(parsed, updater.programmeCount);
    }

    @Test
    public void keepsProgrammesReadBeforeABreak() throws Exception {
        // The zone text "x" makes time() throw, which surfaces as XmlTvParseException.
        assertThrows(XmlTvParser.XmlTvParseException.class, () -> parse("<tv>" + programme("a", NOW, "x", NOW + H, "")));
        // The document breaks off inside a second programme tag; no exception may escape, and the
        // complete first programme must be stored.
        parse("<tv>" + programme("a", NOW, "", NOW + H, "") + "<programme");
        assertEquals(List.of("a|0||||"), programmes());
    }

    @Test
    public void buildRequestsPairsUrlsWithUserAgents() {
        // URL and user-agent arrays of different lengths are rejected.
        assertThrows(IllegalArgumentException.class, () -> updater.buildRequests(new String[]{"http://127.0.0.1/"}, new String[0]));
        // "no url" cannot form a request and is dropped, leaving one request that carries the UA
        // header.
        okhttp3.Request[] requests = updater.buildRequests(new String[]{"http://127.0.0.1/a", "no url"}, new String[]{"UA", "UA"});
        assertEquals(1, requests.length);
        assertEquals("UA", requests[0].header("User-Agent"));
    }
}
