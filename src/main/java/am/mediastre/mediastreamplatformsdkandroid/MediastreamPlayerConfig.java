/*
 * Holds the caller's player options, defaulting to production, HLS, on-demand and visible
 * controls, and turns them into the query strings appended to media and ad URLs. The enums'
 * toString values are the URL pieces themselves.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

public class MediastreamPlayerConfig {
    /**
     * The type string forms a path segment of the fallback media URL.
     */
    public static enum VideoTypes{
        LIVE{
            @Override
            public String toString() {
                return "live-stream-playlist";
            }
        },
        VOD{
            @Override
            public String toString() {
                return "video";
            }
        }
    }
    /**
     * Each value is used both as a file extension and as the key into the JSON "src" object.
     */
    public static enum VideoFormat{
        DASH{
            @Override
            public String toString() {
                return "mpd";
            }
        },
        MP4{
            @Override
            public String toString() {
                return "mp4";
            }
        },
        DEFAULT{
            @Override
            public String toString() {
                return "hls";
            }
        }
    }
    /**
     * The base URL returned here is copied into the player's EMBED_HOST.
     */
    public static enum Environment{
        DEV{
            @Override
            public String toString() {
                return "http://develop.streaming-host.example";
            }
        },
        PRODUCTION{
            @Override
            public String toString() {
                return "https://streaming-host.example";
            }
        }
    }
    /**
     * Attributes are appended in insertion order; duplicate keys are kept.
     */
    private class AdCustomAtributte {
        public String key;
        public String value;
        public AdCustomAtributte(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    private class DrmData {
        public String drmUrl;
        public Map<String, String> drmHeaders;

        public DrmData(String drmUrl, Map<String, String> drmHeaders) {
            this.drmUrl = drmUrl;
            this.drmHeaders = drmHeaders;
        }

    }

    public String id;
    public VideoTypes type;
    public String accountID;
    public String customerID;
    public String referer;
    public boolean autoplay = false;
    public VideoFormat videoFormat;
    public Environment environment;
    public String adURL;
    public boolean debug = false;
    public int windowDvr;
    /**
     * Only takes effect for LIVE items with windowDvr above zero.
     */
    public boolean dvr;
    public String analyticsCustom;
    public DrmData drmData;
    public String maxProfile;
    public String accessToken;
    public boolean showControls;
    public ArrayList<AdCustomAtributte> adCustomAtributtes;

    public MediastreamPlayerConfig() {
        this.environment = Environment.PRODUCTION;
        this.videoFormat = VideoFormat.DEFAULT;
        this.type = VideoTypes.VOD;
        this.showControls = true;
        this.windowDvr = 0;
        this.dvr = false;
        this.adCustomAtributtes = new ArrayList<>();
    }

    public void addAdCustomAttribute(String key, String value) {
        this.adCustomAtributtes.add(new AdCustomAtributte(key, value));
    }

    /**
     * Any non-null adURL, even an empty one, counts as having ads.
     */
    public Boolean hasAds() {
        if (this.adURL != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Keys and values are URI-encoded and a null value becomes empty. Example: (lang, es) and (k,
     * null) give "?mobile=true&lang=es&k=".
     */
    public String getAdQueryString() {
        String queryString = "?mobile=true";

        if (this.adCustomAtributtes == null) {
            return queryString;
        }

        for (AdCustomAtributte adCustomAtributte: this.adCustomAtributtes) {
            queryString = queryString + "&".concat(Uri.encode(adCustomAtributte.key));
            queryString = queryString + "=".concat(adCustomAtributte.value == null ? "" : Uri.encode(adCustomAtributte.value));
        }

        return queryString;
    }

    /**
     * Example: LIVE with dvr on, windowDvr 3600 and customerID c1 gives
     * "?sdk=true&dnt=true&c=c1&dvrOffset=3600".
     */
    public String getMediaQueryString() {
        String queryString = "?sdk=true&dnt=true";

        if (this.accessToken != null) {
            queryString = queryString + "&access_token=".concat(Uri.encode(this.accessToken));
        }

        if (this.customerID != null) {
            queryString = queryString + "&c=".concat(Uri.encode(this.customerID));
        }

        if (this.maxProfile != null) {
            queryString = queryString + "&max_profile=".concat(this.maxProfile);
        }

        // The offset is added only when all three conditions hold.
        if (this.type == VideoTypes.LIVE && this.dvr && this.windowDvr > 0) {
            queryString = queryString + "&dvrOffset=" + this.windowDvr;
        }

        return queryString;
    }
}
