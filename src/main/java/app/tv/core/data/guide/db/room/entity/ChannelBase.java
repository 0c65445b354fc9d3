/*
 * Channel fields as ChannelDaoImpl writes them, each to a column of the same name, except group,
 * which is stored as groupName.
 */
package app.tv.core.data.guide.db.room.entity;

public class ChannelBase {
    public int number;
    public String name;
    public String logo;
    public String group;
    public String epgKey;
    public String url;
    // in hours
    public float shift;
    public String catchup;
    public String sourceId;
    public String userAgent;
    public String referrer;
    public String language;
}
