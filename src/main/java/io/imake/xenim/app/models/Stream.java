/*
 * Holds one stream's metadata as strings, formats its start and end times for display, and lists
 * its playable audio URLs. It also remembers a playback position per stream id in shared
 * preferences. getStreams builds the choice of formats from the audio fields, deriving four Opus
 * bit-rate variants from one URL, and canResume reads back what savePlaybackPosition stored.
 */
package io.imake.xenim.app.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import io.imake.xenim.App;
import io.imake.xenim.Config;

import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class Stream {
    /**
     * Name of the shared preferences file that holds positions, one int per stream id.
     */
    private static String PREF_PLAYBACK_POSITION = "stream_position";
    private String id;
    private String name;
    private String title;
    private String description;
    private String start;
    private String end;
    private String flattr;
    private String flattr_user;
    private String audio;
    private String audio_hls;
    private String audio_opus;
    private String web;
    private String cover;
    private String channel;
    private String category;
    private String url;

    public Stream() {
    }

    /**
     * No argument is checked here; getDate needs start and end to be non-null, and id becomes the
     * key for saved positions.
     */
    public Stream(String id, String channel, String name, String title, String description, String start, String end,
                  String flattr, String flattr_user, String audio, String audio_hls, String audio_opus, String web, String cover, String category, String url) {
        this.id = id;
        this.channel = channel;
        this.name = name;
        this.title = title;
        this.description = description;
        this.start = start;
        this.end = end;
        this.flattr = flattr;
        this.flattr_user = flattr_user;
        this.audio = audio;
        this.audio_hls = audio_hls;
        this.audio_opus = audio_opus;
        this.web = web;
        this.cover = cover;
        this.category = category;
        this.url = url;
    }

    /**
     * A non-empty start or end that is not an ISO date-time without milliseconds makes
     * parseDateTime throw. Start is shown as weekday, day.month.two-digit year and hour:minute,
     * and end appends " - " and its hour:minute. An empty start gives only the end part.
     */
    public String getDate() {
        DateTime show_start;
        DateTime show_end;
        String ret = "";

        DateTimeFormatter date_parser = ISODateTimeFormat.dateTimeNoMillis();
        if (start.length() > 0) {
            show_start = date_parser.parseDateTime(start);
            if (show_start != null) {
                // The symbol prefix is only added from Honeycomb on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ret += "\uD83D\uDD53 ";
                }
                ret += show_start.toString("E, dd.MM.yy H:mm");
            }
        }
        if (this.end.length() > 0) {
            show_end = date_parser.parseDateTime(this.end);
            if (show_end != null) {
                ret += " - " + show_end.toString("H:mm");
            }
        }

        return ret;

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFlattr() {
        return flattr;
    }

    public void setFlattr(String flattr) {
        this.flattr = flattr;
    }

    public String getFlattrUser() {
        return flattr_user;
    }

    public void setFlattrUser(String flattr_user) {
        this.flattr_user = flattr_user;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Inserts url into the detail-page template with String.format.
     */
    public String getDetailUrl() {
        return String.format(Config.URL_DETAIL_PAGE, getUrl());
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getWeb() {
        return web;
    }

    public void setWeb(String web) {
        this.web = web;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Below Honeycomb this returns null whatever is stored, so getStreams offers no HLS entry
     * there.
     */
    public String getAudio_hls() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? null : audio_hls;
    }

    public void setAudio_hls(String audio_hls) {
        this.audio_hls = audio_hls;
    }

    public void setAudio_opus(String audio_opus) {
        this.audio_opus = audio_opus;
    }

    public String getAudio_opus() {
        return audio_opus;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    /**
     * Returns the title, which is what default string conversion, such as in an ArrayAdapter,
     * displays.
     */
    @Override
    public String toString() {
        return title;
    }

    /**
     * returns an ordered HashMap (name, URI) of all available streams
     */
    public LinkedHashMap<String, String> getStreams() {
        LinkedHashMap<String, String> hm = new LinkedHashMap<String, String>();
        if (getAudio() != null) { hm.put("mp3 (source)", getAudio()); }
        if (getAudio_hls() != null) { hm.put("AAC (M3U8, multi-bitrate)", getAudio_hls()); }
        if (getAudio_opus() != null) {
            // Each Opus variant replaces a trailing "_<digits>.<extension>" with the target rate:
            // "show_24.opus" becomes "show_6.opus", "show_12.opus" and so on. A URL without that
            // ending is left unchanged, so all four entries get the same URL.
            hm.put("OPUS (6 kbit/s)", getAudio_opus().replaceAll("_\\d+\\.([a-zA-Z0-9]+)$", "_6.$1"));
            hm.put("OPUS (12 kbit/s)", getAudio_opus().replaceAll("_\\d+\\.([a-zA-Z0-9]+)$", "_12.$1"));
            hm.put("OPUS (24 kbit/s)", getAudio_opus().replaceAll("_\\d+\\.([a-zA-Z0-9]+)$", "_24.$1"));
            hm.put("OPUS (32 kbit/s)", getAudio_opus().replaceAll("_\\d+\\.([a-zA-Z0-9]+)$", "_32.$1"));
        }
        return hm;
    }

    /**
     * Stored under the stream id and committed at once, overwriting any earlier position for that
     * id.
     */
    public void savePlaybackPosition(int position) {
        SharedPreferences settings = App.getAppContext().getSharedPreferences(Stream.PREF_PLAYBACK_POSITION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(getId(), position);
        editor.commit();
    }

    /**
     * A missing entry reads as -1, and a saved 0 also means start from the beginning.
     */
    public boolean canResume() {
        return getPlaybackPosition() > 0;
    }

    public int getPlaybackPosition() {
        int position = -1;
        SharedPreferences settings = App.getAppContext().getSharedPreferences(Stream.PREF_PLAYBACK_POSITION, Context.MODE_PRIVATE);
        if (settings != null) {
            // -1 marks a stream with no saved position.
            position = settings.getInt(getId(), -1);
        }
        return position;
    }

}
