/*
 * Streams an XMLTV document through a pull parser and makes one callback per closing channel or
 * programme element. The current channel and programme live in locals that each opening tag
 * resets, so text elements fill whichever item is open. Malformed XML and unreadable times both
 * surface as XmlTvParseException. The input stream is not closed here.
 */
package com.taqniaar.asrartv.model.internal.epg;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

// reads an XMLTV guide
public final class XmlTvParser {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    public static class XmlTvParseException extends Exception {
        public XmlTvParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public interface ChannelListener {
        /**
         * The only method has an empty default, so a caller that needs no channels can pass an
         * empty implementation.
         */
        default void onChannel(String id, String displayName) {}
    }

    public interface ProgrammeListener {
        void onProgramme(ProgrammeEvent event);
    }

    // an element that is missing stays null
    public static final class ProgrammeEvent {
        public String channel;
        // in epoch milliseconds
        public long start, stop;
        public String title, description, extraInfo;
        public String[] categories;
    }

    private XmlTvParser() {}

    public static void parse(InputStream stream, ChannelListener channels, ProgrammeListener programmes)
            throws XmlTvParseException, IOException {
        try {
            XmlPullParser p = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the document itself.
            p.setInput(stream, null);
            String channelId = null, displayName = null;
            ProgrammeEvent event = null;
            List<String> categories = new ArrayList<>();
            for (int type = p.getEventType(); type != XmlPullParser.END_DOCUMENT; type = p.next()) {
                if (type == XmlPullParser.START_TAG) {
                    switch (p.getName()) {
                        case "channel":
                            channelId = p.getAttributeValue(null, "id");
                            displayName = null;
                            break;
                        case "display-name":
                            // Only the first display-name of a channel is kept; later ones are
                            // skipped.
                            if (displayName == null) displayName = p.nextText();
                            break;
                        case "programme":
                            event = new ProgrammeEvent();
                            event.channel = p.getAttributeValue(null, "channel");
                            event.start = time(p.getAttributeValue(null, "start"));
                            event.stop = time(p.getAttributeValue(null, "stop"));
                            // One list serves every programme and is cleared here, so categories
                            // never carry over from one programme to the next.
                            categories.clear();
                            break;
                        case "title":
                            event.title = p.nextText();
                            break;
                        case "desc":
                            event.description = p.nextText();
                            break;
                        case "sub-title":
                            event.extraInfo = p.nextText();
                            break;
                        case "category":
                            categories.add(p.nextText());
                            break;
                    }
                } else if (type == XmlPullParser.END_TAG && "channel".equals(p.getName())) {
                    channels.onChannel(channelId, displayName);
                } else if (type == XmlPullParser.END_TAG && "programme".equals(p.getName())) {
                    // toArray copies the list before it is cleared for the next programme; a
                    // programme without categories keeps null rather than an empty array.
                    if (!categories.isEmpty()) event.categories = categories.toArray(new String[0]);
                    programmes.onProgramme(event);
                    event = null;
                }
            }
        } catch (XmlPullParserException e) {
            // Wraps parser errors, such as a document that ends inside a tag.
            throw new XmlTvParseException("Malformed guide", e);
        }
    }

    // yyyyMMddHHmmss, then an optional " +HHMM"; none means UTC
    static long time(String text) throws XmlTvParseException {
        // A missing attribute gives 0 instead of an error.
        if (text == null) return 0;
        try {
            text = text.trim();
            // The characters after the 14th, trimmed, are the offset: "+0100" makes the result
            // 3600000 ms earlier than the same digits with no suffix; text shorter than 14
            // characters, or an offset such as "x", throws inside the try and is wrapped.
            ZoneOffset offset = text.length() > 14 ? ZoneOffset.of(text.substring(14).trim()) : ZoneOffset.UTC;
            return LocalDateTime.parse(text.substring(0, 14), TIME).toEpochSecond(offset) * 1000;
        } catch (RuntimeException e) {
            throw new XmlTvParseException("Unreadable time: " + text, e);
        }
    }
}
