/*
 * Opens or creates guide.db and makes sure both tables and the channelId index exist, so building
 * it again, as each service run and each test does, keeps existing rows. Each instance builds one
 * channel DAO and one guide DAO.
 */
package com.taqniaar.asrartv.model.io.models.database;

import android.content.Context;

import app.tv.core.data.guide.db.room.dao.ChannelDao;
import app.tv.core.data.guide.db.room.dao.ChannelDaoImpl;
import app.tv.core.data.guide.db.room.dao.GuideDao;
import app.tv.core.data.guide.db.room.dao.GuideDaoImpl;

public class AppDatabase extends b.v.f {
    private final ChannelDao channelDao = new ChannelDaoImpl(this);
    private final GuideDao guideDao = new GuideDaoImpl(this);

    public AppDatabase(Context c) {
        super(c.openOrCreateDatabase("guide.db", Context.MODE_PRIVATE, null));
        a.execSQL("CREATE TABLE IF NOT EXISTS channels (number INTEGER NOT NULL, name TEXT, logo TEXT,"
                + " groupName TEXT, epgKey TEXT, url TEXT, shift REAL NOT NULL, catchup TEXT, sourceId TEXT,"
                + " userAgent TEXT, referrer TEXT, language TEXT, favorite INTEGER NOT NULL DEFAULT 0)");
        // id is an INTEGER PRIMARY KEY, so SQLite normally gives new rows increasing ids, which
        // the overlap delete treats as newer; the channelId index serves that same-channel lookup.
        a.execSQL("CREATE TABLE IF NOT EXISTS programmes (id INTEGER PRIMARY KEY, channelId TEXT,"
                + " start INTEGER NOT NULL, \"end\" INTEGER NOT NULL, title TEXT, description TEXT, genres TEXT,"
                + " extraInfo TEXT)");
        a.execSQL("CREATE INDEX IF NOT EXISTS index_programmes_channelId ON programmes (channelId)");
    }

    public ChannelDao channelDao() {
        return channelDao;
    }

    public GuideDao guideDao() {
        return guideDao;
    }
}
