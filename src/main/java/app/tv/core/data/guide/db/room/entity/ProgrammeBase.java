/*
 * Channel id and time span of a programme; cleanUp compares end with the clock in milliseconds.
 */
package app.tv.core.data.guide.db.room.entity;

public class ProgrammeBase {
    public String channelId;
    // in epoch milliseconds
    public long start;
    public long end;
}
