package app.tv.core.data.guide.db.room.dao;

import app.tv.core.data.guide.db.room.entity.ChannelBase;
import app.tv.core.data.guide.db.room.entity.ChannelRow;

import java.util.List;

/**
 * Reads and replaces rows of the channels table.
 */
public interface ChannelDao {
    void deleteAll();

    void insertAll(List<ChannelBase> channels);

    /**
     * Names of rows whose favorite column is 1.
     */
    List<String> getFavoriteNames();

    // rows of the channels whose lower-cased epgKey is among the ids
    List<ChannelRow> getOffsets(String[] ids);
}
