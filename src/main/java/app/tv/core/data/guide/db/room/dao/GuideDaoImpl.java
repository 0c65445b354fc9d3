/*
 * Holds the programme-table operations: an insert adapter and a prepared overlap delete for
 * callers to run, plus counting, removal of old programmes and compaction.
 */
package app.tv.core.data.guide.db.room.dao;

import android.content.ContentValues;
import android.database.DatabaseUtils;

import app.tv.core.data.guide.db.room.entity.Programme;

public class GuideDaoImpl implements GuideDao {
    public final b.v.f database;
    public final b.v.c<Programme> insertionAdapter;
    // deletes every programme that overlaps in time a newer programme of the same channel
    public final b.v.n clearStatement;

    public GuideDaoImpl(b.v.f database) {
        this.database = database;
        insertionAdapter = new b.v.c<Programme>(database, "programmes") {
            @Override
            protected ContentValues b(Programme p) {
                ContentValues v = new ContentValues();
                v.put("channelId", p.channelId);
                v.put("start", p.start);
                // end is quoted because it is an SQL keyword; the schema quotes it the same way.
                v.put("\"end\"", p.end);
                v.put("title", p.title);
                v.put("description", p.description);
                v.put("genres", p.genres);
                v.put("extraInfo", p.extraInfo);
                return v;
            }
        };
        // Overlap is strict: a programme from 09:00 to 10:00 and a newer one from 10:00 to 11:00
        // both stay, while a newer one from 09:30 to 10:30 removes it.
        clearStatement = new b.v.n(database, "DELETE FROM programmes WHERE EXISTS (SELECT 1 FROM programmes n"
                + " WHERE n.channelId = programmes.channelId AND n.id > programmes.id"
                + " AND n.start < programmes.\"end\" AND n.\"end\" > programmes.start)");
    }

    @Override
    public long count() {
        return DatabaseUtils.queryNumEntries(database.a, "programmes");
    }

    @Override
    public void cleanUp() {
        // 43200000 ms is 12 hours; a programme that ends exactly at the cutoff is removed too.
        database.a.delete("programmes", "\"end\" <= ?", new String[]{String.valueOf(System.currentTimeMillis() - 43200000L)});
    }

    @Override
    public void compact() {
        database.a.execSQL("VACUUM");
    }
}
