/*
 * One playlist entry as StreamCache builds it; absent attributes stay null, and shift stays 0
 * unless readable.
 */
package app.tv.core.data.source.stream.model;

public class ChannelData {
    public String name;
    public String logo;
    public String group;
    public String epgId;
    public String id;
    public String url;
    // in hours
    public float shift;
    public String catchup;
    public String userAgent;
    public String referrer;
    public String language;
}
