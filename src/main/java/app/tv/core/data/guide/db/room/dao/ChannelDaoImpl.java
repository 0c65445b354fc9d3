/*
 * Reads and writes the channels table: inserts go through an adapter that maps ChannelBase fields
 * to columns, while deletes and queries run plain SQL through database.a.
 */
package app.tv.core.data.guide.db.room.dao;

import android.content.ContentValues;
import android.database.Cursor;

import app.tv.core.data.guide.db.room.entity.ChannelBase;
import app.tv.core.data.guide.db.room.entity.ChannelRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChannelDaoImpl implements ChannelDao {
    private final b.v.f database;
    private final b.v.c<ChannelBase> insertionAdapter;

    public ChannelDaoImpl(b.v.f database) {
        this.database = database;
        // Maps each field to its column, with group going to groupName; favorite is not written,
        // so new rows get the schema default 0.
        insertionAdapter = new b.v.c<ChannelBase>(database, "channels") {
            @Override
            protected ContentValues b(ChannelBase c) {
                ContentValues v = new ContentValues();
                v.put("number", c.number);
                v.put("name", c.name);
                v.put("logo", c.logo);
                v.put("groupName", c.group);
                v.put("epgKey", c.epgKey);
                v.put("url", c.url);
                v.put("shift", c.shift);
                v.put("catchup", c.catchup);
                v.put("sourceId", c.sourceId);
                v.put("userAgent", c.userAgent);
                v.put("referrer", c.referrer);
                v.put("language", c.language);
                return v;
            }
        };
    }

    @Override
    public void deleteAll() {
        // A null where-clause removes every row.
        database.a.delete("channels", null, null);
    }

    @Override
    public void insertAll(List<ChannelBase> channels) {
        // b() and c() run before the adapter call, n() runs only when the adapter returns without
        // throwing, and f() runs in every case.
        database.b();
        database.c();
        try {
            insertionAdapter.a(channels);
            database.n();
        } finally {
            database.f();
        }
    }

    @Override
    public List<String> getFavoriteNames() {
        List<String> names = new ArrayList<>();
        // Names come in cursor order; a favourite row with a null name adds null.
        try (Cursor c = database.a.rawQuery("SELECT name FROM channels WHERE favorite = 1", null)) {
            while (c.moveToNext())
                names.add(c.getString(0));
        }
        return names;
    }

    @Override
    public List<ChannelRow> getOffsets(String[] ids) {
        List<ChannelRow> rows = new ArrayList<>();
        // One placeholder per id, e.g. three ids give "?,?,?", so each id is bound as an argument
        // instead of being spliced into the SQL.
        String marks = String.join(",", Collections.nCopies(ids.length, "?"));
        // Only the stored key is lower-cased, so ids must already be lower-case: the id "news.uk"
        // finds epgKey "News.uk", but the id "News.uk" finds nothing.
        try (Cursor c = database.a.rawQuery("SELECT lower(epgKey), shift FROM channels WHERE lower(epgKey) IN (" + marks + ")", ids)) {
            while (c.moveToNext()) {
                ChannelRow row = new ChannelRow();
                row.channelId = c.getString(0);
                row.offset = c.getFloat(1);
                rows.add(row);
            }
        }
        return rows;
    }
}
