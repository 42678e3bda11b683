/*
 * Checks the query strings that MediastreamPlayerConfig builds. By default they are
 * ?sdk=true&dnt=true for media and ?mobile=true for ads, with no ads and the production
 * environment. Token, customer and max profile are appended in that fixed order, and dvrOffset is
 * added only for live video with DVR on. Ad attributes keep the order they were added in, are
 * percent-encoded, and a null value becomes empty. Setting adURL turns hasAds on.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MediastreamPlayerConfigTest {
    @Test
    public void buildsTheQueryStrings() {
        MediastreamPlayerConfig config = new MediastreamPlayerConfig();
        assertEquals("?sdk=true&dnt=true", config.getMediaQueryString());
        assertEquals("?mobile=true", config.getAdQueryString());
        assertFalse(config.hasAds());
        assertEquals(MediastreamPlayerConfig.Environment.PRODUCTION, config.environment);

        config.accessToken = "token";
        config.customerID = "customer";
        config.maxProfile = "720p";
        config.dvr = true;
        config.windowDvr = 60;
        String query = "?sdk=true&dnt=true&access_token=token&c=customer&max_profile=720p";
        assertEquals(query, config.getMediaQueryString());
        config.type = MediastreamPlayerConfig.VideoTypes.LIVE;
        assertEquals(query + "&dvrOffset=60", config.getMediaQueryString());
        config.dvr = false;
        assertEquals(query, config.getMediaQueryString());

        config.addAdCustomAttribute("section", "sports");
        config.addAdCustomAttribute("age", "30");
        config.addAdCustomAttribute("q", "a b&c=d");
        config.addAdCustomAttribute("none", null);
        assertEquals("?mobile=true&section=sports&age=30&q=a%20b%26c%3Dd&none=", config.getAdQueryString());
        config.adURL = "http://ads.example/tag";
        assertTrue(config.hasAds());
    }
}
