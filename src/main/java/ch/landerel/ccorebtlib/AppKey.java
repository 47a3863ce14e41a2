package ch.landerel.ccorebtlib;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Application key helper class.
 * <p>
 * Used to derive the proper subdomain from the app key prefix.
 * </p>
 * <p>
 * The app key prefix definition:<br>
 *     i: integ test server<br>
 *     p: production server<br>
 *     m: mobility test server
 * </p>
 * <p>
 * App key examples:<br>
 *     i-XXXXXXXXXXX   integ test server<br>
 *     p-XXXXXXXXXXXX  production server<br>
 *     m-XXXXXXXXXXX   mobility test server<br>
 * </p>
 */
public class AppKey {

    private static final String TAG = "AppKey";

    enum Prefix {
        INTEG("i"), PRODUCTION("p"), MOBILITY("m");

        private static final Map<String, Prefix> lookup = new HashMap<>();
        static {
            for (Prefix prefix : values()) {
                lookup.put(prefix.getPrefix(), prefix);
            }
        }

        private String prefix;

        Prefix(String prefix) {
            this.prefix = prefix;
        }

        String getPrefix() {
            return prefix;
        }

        public static Prefix get(String prefix) {
            return lookup.get(prefix);
        }
    }

    private String appKey;
    private Prefix appKeyPrefix;

    AppKeyPair keyPair;

    private AppKey(String appKey, Prefix appKeyPrefix) {
        this.appKey = appKey;
        this.appKeyPrefix = appKeyPrefix;
        this.keyPair = new AppKeyPair(appKey, appKeyPrefix);
    }

    /**
     * create a appKey object from a given string
     * @param appKey the complete app key including prefix
     * @return AppKey object or null if the key is not valid
     */
    public static AppKey createAppKey(String appKey) {
        AppKeyPair validatedKeyPair = validateAndPrepareKey(appKey);
        if (validatedKeyPair == null) {
            return null;
        }
        return new AppKey(validatedKeyPair.key, validatedKeyPair.prefix);
    }

    /**
     * verify that the prefix part of a given key matches an enum state
     * @param keyPrefix the prefix part of the complete app key
     * @return boolean
     */
    public static boolean isValidPrefix(String keyPrefix) {
        for (Prefix prefix : Prefix.values()) {
            if (prefix.getPrefix().equals(keyPrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validate that the appKey is valid and prefix, key parts are correct.
     * Also extract the prefix info and return both the app key value
     * as well as the prefix enum.
     *
     * <pre>
     * check that
     *      total length > {@code MIN_APP_KEY_LENGTH}
     *      consists of exactly two parts separated by '-'
     *      prefix is a known prefix
     * </pre>
     *
     * @param appKey the app key value supplied
     * @return AppKeyPair with the app key as {@code key} property and
     * the prefix enumeration value in {@code prefix} property
     */
    private static AppKeyPair validateAndPrepareKey(String appKey) {
        final int MIN_APP_KEY_LENGTH = 3;

        if (appKey.length() <= MIN_APP_KEY_LENGTH) {
            return null;
        }

        String[] keyParts = appKey.split("-");
        if (keyParts.length != 2) {
            return null;
        }

        AppKey.Prefix prefix = Prefix.get(keyParts[0]);
        if (prefix == null) {
            Log.w(AppKey.TAG, "undefined app key prefix: " + keyParts[0]);
            return null;
        }

        String key = keyParts[1];
        return new AppKeyPair(key, prefix);
    }

    /**
     * app key accessor
     * @return {@code String} app key
     */
    public String getAppKey() {
        return this.appKey;
    }

    /**
     * derive the appropriate subdomain based on the Prefix enum
     * @return String subdomain or null if the stored appKeyPrefix is not known
     */
    public String getSubdomain() {
        String subdomain;

        switch (this.appKeyPrefix) {
            case INTEG:
                subdomain = "iccomeserver";
                break;
            case PRODUCTION:
                subdomain = "pccomeserver";
                break;
            case MOBILITY:
                subdomain = "mccomeserver";
                break;
            default:
                subdomain = null;
        }
        return subdomain;
    }

    /**
     * Simple helper class to carry the app config info in one object
     *
     */
    static class AppKeyPair {
        // provide access to readable elements without the getter hassle
        String key;
        Prefix prefix;

        AppKeyPair(String appKey, AppKey.Prefix appKeyPrefix) {
            this.key = appKey;
            this.prefix = appKeyPrefix;
        }

        @Override
        public String toString() {
            return this.prefix.getPrefix() + "-" + this.key;
        }
    }
}
