/*
 * Builds channel rows from parsed stream entries and stores them through ChannelDao. It also keeps
 * two favorite records: an age counter per channel in the private file favorites.json, and a list
 * merged from the DAO and a shared-preference entry. addChannel numbers channels upward from
 * channelNumber and hands them to a ProgrammeBuffer, which flushes once it reaches its capacity.
 * saveChannels wipes the table only while needsClear is true, so later batches append.
 */
package app.guide.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import b.y.v;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.taqniaar.asrartv.R;

import app.tv.core.data.guide.db.room.dao.ChannelDao;
import app.tv.core.data.guide.db.room.entity.ChannelBase;
import app.tv.core.data.guide.db.room.entity.ChannelInfo;
import app.tv.core.data.source.stream.model.ChannelData;
import app.tv.core.data.guide.util.ProgrammeBuffer;

import okhttp3.Request;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class FavoritesManager {

    /**
     * Callback for channel import progress and for failures keyed by the Request that failed.
     */
    public interface FavoritesListener {
        void onChannelProgress(int progress, int total, int channelNumber);
        void onErrors(HashMap<Request, Throwable> map);

    }

    public FavoritesListener listener;

    public final GuideDownloader parser;
    public final ChannelDao channelDao;

    public FavoritesManager(GuideDownloader s, ChannelDao channelDao) {
        Objects.requireNonNull(s, "Parser cannot be null");
        Objects.requireNonNull(channelDao, "ChannelDao cannot be null");
        this.channelDao = channelDao;
        parser = s;
    }

    /**
     * Number given to the next channel; each addChannel call increments it, so three calls from
     * the start yield 1, 2 and 3.
     */
    public int channelNumber = 1;
    /**
     * While true, the next saveChannels call deletes every stored channel before inserting, and
     * that call sets it false.
     */
    public boolean needsClear = true;

    public void saveChannels(ArrayList<ChannelBase> channels) {
        if (needsClear) {
            channelDao.deleteAll();
            needsClear = false;
        }
        channelDao.insertAll(channels);
    }

    public void addChannel(ProgrammeBuffer<ChannelBase> buffer, ChannelData entry) {
        ChannelBase channel = new ChannelInfo();
        channel.number = channelNumber;
        channel.name = entry.name;
        channel.logo = entry.logo;
        channel.group = entry.group;
        // Uses epgId when it is non-null and non-empty, else the lowercased source id, else an
        // empty string; for example, epgId "" with id "News1" gives "news1".
        channel.epgKey = (entry.epgId == null || "".equals(entry.epgId)) ? (entry.id == null ? "" : entry.id).toLowerCase() : entry.epgId;
        channel.url = entry.url;
        channel.shift = entry.shift;
        channel.catchup = entry.catchup;
        channel.sourceId = entry.id == null ? "" : entry.id;
        channel.userAgent = entry.userAgent;
        channel.referrer = entry.referrer;
        channel.language = entry.language;
        buffer.items.add(channel);
        // Channels are written in batches of the buffer's capacity, and any leftover entries stay
        // in items for a later flush.
        if (buffer.items.size() >= buffer.capacity)
            buffer.flush();
        channelNumber++;
    }

    // counts, per channel, the calls since it was last a favorite; drops it once the count reaches maxDays
    public static Set<String> updateFavoriteCounts(Context c, Set<String> channel, int maxDays) throws IOException {
        HashMap<String, Integer> allChannels = new HashMap<>();
        Type type = new TypeToken<HashMap<String, Integer>>() {}.getType();
        HashMap<String, Integer> loadedChannels = null;
        // A missing, unreadable or malformed file counts as no history.
        try (FileInputStream fis = c.openFileInput("favorites.json");
             Reader r = new InputStreamReader(fis)){
            // may be null
            loadedChannels = new Gson().fromJson(r, type);
        } catch (IOException | JsonParseException ignored) {}
        // Gson returns null for an empty file, so a null result also starts from an empty history.
        if (loadedChannels == null) loadedChannels = new HashMap<>();
        // Each current favorite restarts at 0 and is removed from the loaded map, so the aging
        // loop below skips it.
        for (String key : channel) {
            allChannels.put(key, 0);
            loadedChannels.remove(key);
        }
        // Every other remembered channel ages by one call; with maxDays 5, a stored 4 becomes 5
        // and is dropped, while a stored 3 becomes 4 and is kept.
        for (String ref : loadedChannels.keySet()) {
            int count = loadedChannels.get(ref) + 1;
            if (count >= maxDays) continue;
            allChannels.put(ref, count);
        }
        String savedChannels = new Gson().toJson(allChannels);
        try {
            // An IOException while rewriting propagates to the caller after the old file is
            // already deleted.
            c.deleteFile("favorites.json");
        } catch (Exception ignored) {}
        try (FileOutputStream fos = c.openFileOutput("favorites.json", Context.MODE_PRIVATE);
             OutputStreamWriter w = new OutputStreamWriter(fos)) {
            w.write(savedChannels);
        }
        // Holds the current favorites plus every channel whose count is still under maxDays.
        return allChannels.keySet();
    }

    public final Set<String> loadSerializedFavorites(Context c) {
        // Names from the database are merged with the list stored under
        // serialized_favorites_names.
        List<String> list = channelDao.getFavoriteNames();
        c.getString(R.string.pref_viewModeGrid);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
        String thisProfile = pref.getString("serialized_favorites_names", null);
        ArrayList<String> channel = thisProfile == null ? new ArrayList<>() : null;
        if (channel == null) {
            // The key is removed before conversion, so a stored value is read at most once; a
            // conversion that throws or yields null leaves the list empty.
            pref.edit().remove("serialized_favorites_names").apply();
            try {
                channel = (ArrayList<String>) v.b(thisProfile);
            } catch (Throwable ignored) {}
            if (channel == null)
                channel = new ArrayList<>();
        }
        list.addAll(channel);
        // we need a Set to remove duplicates
        return new HashSet<>(list);
    }

}
