/*
 * Gives each host a random UUID, made on the first request and saved in private shared preferences
 * under the host, so later calls for that host return the same id even after a restart.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MediastreamInstallation {
    private static final String PREFERENCES = "mediastream_installation";

    public static synchronized String id(Context context, String host) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(host, null);

        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString(host, id).commit();
        }

        return id;
    }
}
