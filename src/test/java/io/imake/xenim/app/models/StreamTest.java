/*
 * Checks how Stream renders its start and end times and which playable variants getStreams offers.
 * A helper fills every other constructor argument with fixed values.
 */
package io.imake.xenim.app.models;

import static org.junit.Assert.assertEquals;

import io.imake.xenim.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.junit.Test;

public class StreamTest extends TestHost {

    private static Stream stream(String start, String end, String mp3, String hls, String opus) {
        return new Stream("1", "c", "Name", "Title", "", start, end, "", "", mp3, hls, opus, "", "", "live", "u");
    }

    @Test
    public void dateShowsStartAndEndTimeOrStartAlone() {
        // The default zone is set first so that a UTC start is shown in Berlin time: 18:00Z
        // becomes 20:00 under the summer offset of +02:00, the same as the first case.
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Berlin"));
        assertEquals("\uD83D\uDD53 Sat, 04.05.13 20:00 - 22:00",
                stream("2013-05-04T20:00:00+02:00", "2013-05-04T22:00:00+02:00", null, null, null).getDate());
        // With an empty end, only the start is shown, and with no start the date is empty.
        assertEquals("\uD83D\uDD53 Sat, 04.05.13 20:00", stream("2013-05-04T18:00:00Z", "", null, null, null).getDate());
        assertEquals("", stream("", "", null, null, null).getDate());
    }

    @Test
    public void streamsListEveryFormatWithOpusBitrateVariants() {
        Stream all = stream("", "", "http://h/a.mp3", "http://h/a.m3u8", "http://h/show_64.opus");
        // Comparing against a list makes the map's iteration order part of what is tested.
        assertEquals(List.of("mp3 (source)", "AAC (M3U8, multi-bitrate)", "OPUS (6 kbit/s)", "OPUS (12 kbit/s)",
                "OPUS (24 kbit/s)", "OPUS (32 kbit/s)"), new ArrayList<String>(all.getStreams().keySet()));
        // The "_64" bitrate in the opus URL is swapped for each listed bitrate, so show_64.opus
        // yields show_6.opus through show_32.opus.
        assertEquals(List.of("http://h/a.mp3", "http://h/a.m3u8", "http://h/show_6.opus", "http://h/show_12.opus",
                "http://h/show_24.opus", "http://h/show_32.opus"), new ArrayList<String>(all.getStreams().values()));

        // Null mp3 and HLS URLs give no entries. An opus URL without a bitrate suffix is kept
        // unchanged for all four variants.
        Stream noSuffix = stream("", "", null, null, "http://h/show.opus");
        assertEquals(List.of("http://h/show.opus", "http://h/show.opus", "http://h/show.opus", "http://h/show.opus"),
                new ArrayList<String>(noSuffix.getStreams().values()));
    }
}
