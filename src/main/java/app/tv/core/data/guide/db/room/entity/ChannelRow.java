/*
 * One getOffsets result: the lower-cased epgKey and that channel's shift.
 */
package app.tv.core.data.guide.db.room.entity;

public class ChannelRow {
    public String channelId;
    // in hours
    public Float offset;
}
