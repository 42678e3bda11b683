/*
 * Mirrors an in-memory java.net cookie store into private shared preferences, one JSON entry per
 * cookie keyed by name, domain and path, so cookies outlive the process. The constructor reads
 * back every saved entry, deletes the expired ones and puts the rest into the in-memory store. All
 * reads go straight to that store. Expiry is saved as an absolute wall-clock time in milliseconds
 * and turned back into a max age on load.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MediastreamPersistentCookieStore implements CookieStore {
    private static final String PREFERENCES = "mediastream_cookies";
    /**
     * Holds the live cookies; the preferences copy is read back only in the constructor.
     */
    private final CookieStore store = new CookieManager().getCookieStore();
    private final SharedPreferences preferences;

    public MediastreamPersistentCookieStore(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();

        // An entry that is not valid JSON or lacks a required field throws, and the catch below
        // skips it.
        for (Object saved : preferences.getAll().values()) {
            try {
                JSONObject json = new JSONObject((String) saved);
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setVersion(json.getInt("version"));
                cookie.setSecure(json.getBoolean("secure"));
                // -1 marks a cookie saved with a negative max age; it keeps HttpCookie's default,
                // unspecified max age.
                long expires = json.getLong("expires");

                if (expires >= 0) {
                    // Saved expires of now + 90000 gives a max age of 90 s; a past time clamps to
                    // 0, which hasExpired reports as expired.
                    cookie.setMaxAge(Math.max(0, (expires - now) / 1000));
                }

                if (cookie.hasExpired()) {
                    // The key is rebuilt from the parsed fields, so it matches the key the entry
                    // was saved under.
                    preferences.edit().remove(key(cookie)).apply();
                } else {
                    store.add(new URI(json.getString("uri")), cookie);
                }
            } catch (Exception e) {
                //suppress exception
            }
        }
    }

    /**
     * A null domain or path appears as the text "null", as in "sid;null;/"; cookies with the same
     * three parts overwrite each other's entry.
     */
    private static String key(HttpCookie cookie) {
        return cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getPath();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);

        // A max age of 0 deletes the saved entry instead of writing a new one.
        if (cookie.getMaxAge() == 0) {
            preferences.edit().remove(key(cookie)).apply();
            return;
        }

        try {
            // With max age 3600 s at time T, expires is T + 3,600,000 ms; a negative max age is
            // saved as -1.
            JSONObject json = new JSONObject()
                    .put("uri", uri.toString())
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .put("path", cookie.getPath())
                    .put("version", cookie.getVersion())
                    .put("secure", cookie.getSecure())
                    .put("expires", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            preferences.edit().putString(key(cookie), json.toString()).apply();
        } catch (JSONException e) {
            //suppress exception
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // The saved entry is removed even when the store holds no such cookie.
        preferences.edit().remove(key(cookie)).apply();
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // Clears the whole preferences file, including any entries that could not be parsed.
        preferences.edit().clear().apply();
        return store.removeAll();
    }
}
