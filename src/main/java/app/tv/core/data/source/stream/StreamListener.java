/*
 * StreamCache.load calls onChannel once for each entry that reaches its URL line.
 */
package app.tv.core.data.source.stream;

import app.tv.core.data.source.stream.model.ChannelData;

public interface StreamListener {
    void onChannel(ChannelData channel);
}
