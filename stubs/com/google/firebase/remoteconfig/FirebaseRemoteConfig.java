/*
 * Stand-in for Firebase Remote Config (not served): the "server" values are the data file
 * remote_config.properties next to this class on the class path. Defaults apply until a fetch is
 * activated; a fetch within cacheExpiration seconds of the last successful one reuses its values.
 * State hangs off FirebaseApp.getInstance(), so each app process starts with nothing fetched.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Remote Config values in this stub come from the remote_config.properties resource next to this
 * class and live only in memory for the current FirebaseApp, whereas the real SDK fetches them
 * from the service and keeps fetched and active values on disk across restarts.
 */
public class FirebaseRemoteConfig {
    private static final String SERVER_VALUES = "remote_config.properties";

    private static FirebaseRemoteConfig sInstance;

    private final FirebaseApp mApp;
    private FirebaseRemoteConfigSettings mSettings =
            new FirebaseRemoteConfigSettings.Builder().build();
    private Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mActive = new HashMap<>();
    // Values fetched but not activated yet, or null when there are none.
    private Map<String, String> mFetched;
    // Values of the last successful fetch and when it happened, for cacheExpiration.
    private Map<String, String> mLastFetched;
    private long mLastFetchTimeMillis;

    private FirebaseRemoteConfig(FirebaseApp app) {
        mApp = app;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null || sInstance.mApp != FirebaseApp.getInstance()) {
            sInstance = new FirebaseRemoteConfig(FirebaseApp.getInstance());
        }
        return sInstance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        mDefaults = values;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        final FirebaseRemoteConfigSettings settings = mSettings;
        // Only the settings are reported here, while the real info also gives the last fetch time
        // and the last fetch status.
        return new FirebaseRemoteConfigInfo() {
            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return settings;
            }
        };
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        // Nothing limits how often a fetch gets past the cache, and the developer-mode setting is
        // never read, unlike the real SDK, which throttles frequent fetches outside developer
        // mode.
        if (mLastFetched != null && now - mLastFetchTimeMillis < cacheExpirationSeconds * 1000) {
            return Tasks.forResult(null);
        }
        try {
            mLastFetched = readServerValues();
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        mLastFetchTimeMillis = now;
        mFetched = mLastFetched;
        return Tasks.forResult(null);
    }

    public synchronized boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mActive = mFetched;
        mFetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        String value = mActive.get(key);
        if (value == null) {
            value = mDefaults.get(key);
        }
        return value != null ? value : "";
    }

    public synchronized long getLong(String key) {
        Long value = parseLong(mActive.get(key));
        if (value == null) {
            value = parseLong(mDefaults.get(key));
        }
        return value != null ? value : 0L;
    }

    private static Long parseLong(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> readServerValues() throws IOException {
        InputStream in = FirebaseRemoteConfig.class.getResourceAsStream(SERVER_VALUES);
        if (in == null) {
            throw new IOException("Remote Config server values not found: " + SERVER_VALUES);
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        Map<String, String> values = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            values.put(name, properties.getProperty(name));
        }
        return values;
    }
}
