/*
 * Adds nothing to ChannelBase; the tests insert it as a channel row.
 */
package app.tv.core.data.guide.db.room.entity;

public class ChannelInfo extends ChannelBase {
}
