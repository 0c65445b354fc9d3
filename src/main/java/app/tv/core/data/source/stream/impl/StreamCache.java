/*
 * Parses M3U text line by line into ChannelData. An #EXTINF line opens a channel, and later
 * #EXTVLCOPT lines set its user agent or referrer. The first following line not starting with #
 * gives its URL and sends the finished channel to listener, so listener must be set before load
 * reaches a URL line. load closes the stream through its reader.
 */
package app.tv.core.data.source.stream.impl;

import app.tv.core.data.source.stream.CacheStore;
import app.tv.core.data.source.stream.StreamListener;
import app.tv.core.data.source.stream.model.ChannelData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// reads M3U playlists
public class StreamCache implements CacheStore {
    // the attributes, then the comma that starts the name (a quoted value may hold commas)
    private static final Pattern ENTRY = Pattern.compile("#EXTINF:([^,\"]*(?:\"[^\"]*\"[^,\"]*)*),(.*)");
    /**
     * Finds key="value" pairs; when a key repeats, the last value wins.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
    private static final String AGENT = "#EXTVLCOPT:http-user-agent=", REFERRER = "#EXTVLCOPT:http-referrer=";

    public StreamListener listener;
    public int sourceIndex;

    public void load(InputStream stream) throws IOException {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            ChannelData channel = null;
            for (String line; (line = r.readLine()) != null; ) {
                line = line.trim();
                Matcher m = ENTRY.matcher(line);
                // A new #EXTINF replaces a pending channel that never got a URL, which is dropped;
                // lines before the first entry, blank lines and other # lines such as #EXTM3U are
                // skipped.
                if (m.matches())
                    channel = entry(m.group(1), m.group(2).trim());
                else if (channel == null || line.isEmpty())
                    continue;
                else if (line.startsWith(AGENT))
                    channel.userAgent = line.substring(AGENT.length());
                else if (line.startsWith(REFERRER))
                    channel.referrer = line.substring(REFERRER.length());
                else if (!line.startsWith("#")) {
                    // Resetting to null makes further URL lines count for nothing until the next
                    // #EXTINF; an #EXTVLCOPT value overrides the matching attribute because it is
                    // read later.
                    channel.url = line;
                    listener.onChannel(channel);
                    channel = null;
                }
            }
        }
    }

    private static ChannelData entry(String attributes, String name) {
        HashMap<String, String> a = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(attributes);
        while (m.find())
            a.put(m.group(1), m.group(2));
        ChannelData c = new ChannelData();
        c.name = name;
        c.logo = a.get("tvg-logo");
        c.group = a.get("group-title");
        c.epgId = a.get("tvg-id");
        c.id = a.get("channel-id");
        try {
            // A missing tvg-shift makes parseFloat throw NullPointerException and an unreadable
            // one throws NumberFormatException; both leave shift at 0, while "1.5" gives 1.5
            // hours.
            c.shift = Float.parseFloat(a.get("tvg-shift"));
        } catch (RuntimeException ignored) {}
        c.catchup = a.get("catchup");
        c.language = a.get("tvg-language");
        c.userAgent = a.get("user-agent");
        c.referrer = a.get("referrer");
        return c;
    }
}
