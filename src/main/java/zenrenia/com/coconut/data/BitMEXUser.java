/*
 * Holds the account's id, username, API key and secret, and a set of permission names read from a
 * JSON array. The string fields start empty, so their getters return null only if setData was
 * passed null.
 */
package zenrenia.com.coconut.data;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class BitMEXUser {

    public static final String KEY = "BitMEXUser";

    private Map<String, Boolean> permissions = new HashMap<>();
    private String id = "";
    private String username = "";
    private String apiKey = "";
    private String apiSecret = "";

    public BitMEXUser() {

    }

    public void setData(String id, String username) {
        this.id = id;
        this.username = username;
    }

    public void setAuthentication(String apiKey, String apiSecret) {
        // A null argument keeps the previous value, so the key or the secret can be set on its own
        // without clearing the other.
        if (null != apiKey) this.apiKey = apiKey;
        if (null != apiSecret) this.apiSecret = apiSecret;
    }

    public void setPermissions(JSONArray perms) throws JSONException {
        // The array replaces the earlier permissions instead of adding to them, and a name that
        // appears twice becomes one map entry.
        permissions.clear();
        for (int i = 0; i < perms.length(); i++) {
            String perm = perms.getString(i);
            permissions.put(perm, true);
        }
    }

    public String getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasApiKey() {
        // True only when both key and secret are non-null and non-empty.
        return !TextUtils.isEmpty(this.apiKey) && !TextUtils.isEmpty(this.apiSecret);
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    @Override
    public String toString() {
        return this.id + " " + this.username;
    }
}
