package app.guide.cache;

import com.taqniaar.asrartv.model.internal.epg.XmlTvParser;

// channel listener that ignores all channel entries
public final class NoOpChannelListener implements XmlTvParser.ChannelListener {
    /**
     * Stateless, so one shared instance serves every parse; channel entries are dropped and only
     * programmes are kept.
     */
    public static final NoOpChannelListener INSTANCE = new NoOpChannelListener();

    private NoOpChannelListener() {}
}
