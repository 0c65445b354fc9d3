/*
 * Runs up to two refresh steps for each start intent, both on one AppDatabase, after first
 * updating the favourite history. The playlist step passes parsed channels through a 500-item
 * ProgrammeBuffer into FavoritesManager.saveChannels. The guide step hands GuideUpdater.fetch the
 * header saved by the previous run and saves the header it returns for the next run. The listener
 * methods below only log. Both steps share one try, so an IOException in the playlist step also
 * skips the guide step.
 */
package app.guide.cache;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.taqniaar.asrartv.model.io.models.database.AppDatabase;

import app.tv.core.data.guide.db.room.entity.ChannelBase;
import app.tv.core.data.guide.util.ProgrammeBuffer;
import app.tv.core.data.source.stream.impl.StreamCache;

import okhttp3.Request;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Loads the channel list, favourites history and guide. Extras: playlist and guide (String[] of URLs,
// a step whose extra is absent is skipped), userAgent (for every URL), offset (ms, GuideUpdater.offsetMillis).
public class GuideService extends IntentService implements FavoritesManager.FavoritesListener, GuideUpdater.ProgressListener {
    static final String TAG = "GuideService";

    public GuideService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppDatabase db = new AppDatabase(this);
        FavoritesManager favorites = new FavoritesManager(new GuideDownloader(new StreamCache()), db.channelDao());
        favorites.listener = this;
        GuideUpdater updater = new GuideUpdater();
        updater.listener = this;
        // Milliseconds; 0 when the intent has no offset extra.
        updater.offsetMillis = intent.getLongExtra("offset", 0);
        String userAgent = intent.getStringExtra("userAgent");
        // One user agent serves every URL of both steps; the fallback applies only when the extra
        // is absent.
        if (userAgent == null) userAgent = "GuideService/1.0";
        try {
            // before the channels are replaced, since that drops the favourite flags
            FavoritesManager.updateFavoriteCounts(this, favorites.loadSerializedFavorites(this), 3);

            String[] playlist = intent.getStringArrayExtra("playlist");
            if (playlist != null) {
                // nCopies repeats the one agent once per URL, so three URLs give a three-element
                // agent array and both arrays passed to buildRequests always have the same length.
                Request[] requests = updater.buildRequests(playlist, Collections.nCopies(playlist.length, userAgent).toArray(new String[0]));
                ProgrammeBuffer<ChannelBase> buffer = new ProgrammeBuffer<>(500);
                buffer.onFlush = favorites::saveChannels;
                // The cast lets the callback read sourceIndex for progress; a store of another
                // type throws ClassCastException, which the IOException handler does not catch.
                StreamCache cache = (StreamCache) favorites.parser.cacheStore;
                GuideDownloader.DownloadResult result = favorites.parser.download(this, requests, channel -> {
                    favorites.addChannel(buffer, channel);
                    favorites.listener.onChannelProgress(cache.sourceIndex + 1, requests.length, favorites.channelNumber);
                });
                // Hands on whatever download left in the buffer; flush returns at once when the
                // buffer is empty.
                buffer.flush();
                favorites.listener.onErrors(result.getErrors());
            }

            String[] guide = intent.getStringArrayExtra("guide");
            if (guide != null) {
                GuideUpdater.CacheHeader header = null;
                // A missing or unreadable header file, as on a first run, leaves header null,
                // because every exception here is swallowed.
                try (ObjectInputStream in = new ObjectInputStream(openFileInput("guide_cache_sig"))) {
                    header = (GuideUpdater.CacheHeader) in.readObject();
                } catch (Exception ignored) {}
                header = updater.fetch(updater.buildRequests(guide, Collections.nCopies(guide.length, userAgent).toArray(new String[0])), db, this, header);
                // Written only after fetch returns normally, so a failed fetch leaves the previous
                // run's header file in place.
                try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput("guide_cache_sig", MODE_PRIVATE))) {
                    out.writeObject(header);
                }
            }
        } catch (IOException e) {
            // Only IOException is caught; other exceptions still pass through the finally block
            // before leaving the method.
            Log.e(TAG, "Guide update failed", e);
        } finally {
            db.a.close();
        }
    }

    @Override
    public void onChannelProgress(int progress, int total, int channelNumber) {
        Log.i(TAG, "Source " + progress + " of " + total + ", channel " + channelNumber);
    }

    @Override
    public void onErrors(HashMap<Request, Throwable> map) {
        // One warning per failed request, with its URL and the throwable; the service test looks
        // for "<url> failed" among these.
        for (Map.Entry<Request, Throwable> e : map.entrySet())
            Log.w(TAG, "Source " + e.getKey().url() + " failed: " + e.getValue());
    }

    @Override
    public void onProgress(int i) {
        Log.i(TAG, "Programmes: " + i);
    }
}
