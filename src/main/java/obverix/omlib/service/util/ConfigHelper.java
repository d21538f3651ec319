package obverix.omlib.service.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.lang.reflect.Constructor;

/**
 * Resolves configuration from an optional Config class and the app's manifest meta-data.
 */
public class ConfigHelper {
    private static ConfigProvider instance;

    /**
     * Loads obverix.omlet.integration.Config by reflection and returns null if it is absent. A
     * (Context) constructor is tried first, then a no-arg one. Null results if neither works or
     * the instance is not a ConfigProvider.
     */
    static ConfigProvider createConfigProvider(Context applicationContext) {
        Class<?> clazz;
        try {
            clazz = Class.forName("obverix.omlet.integration.Config");
        } catch (ClassNotFoundException e) {
            return null;
        }

        try {
            Constructor<?> constructor =
                    clazz.getConstructor(Context.class);
            return (ConfigProvider) constructor.newInstance(applicationContext);
        } catch (Exception e) {
            // ignored
        }

        try {
            Constructor<?> constructor =
                    clazz.getConstructor();
            return (ConfigProvider) constructor.newInstance();
        } catch (Exception e) {
            // ignored
        }

        return null;
    }

    /**
     * Only the first call's context is used. Later calls return the cached provider.
     */
    public static ConfigProvider getProvider(Context context) {
        if (instance != null) return instance;
        instance = new ChainingProvider(
                createConfigProvider(context.getApplicationContext()),
                new ManifestConfigProvider(context.getApplicationContext()));
        return instance;
    }

    static class ChainingProvider implements ConfigProvider {
        private final ConfigProvider primary;
        private final ConfigProvider fallback;

        ChainingProvider(ConfigProvider primaryProvider, ConfigProvider fallback) {
            this.primary = primaryProvider;
            this.fallback = fallback;
        }

        @Override
        public String getString(String key) {
            // The fallback is asked only when the primary has no value. Example: primary "a",
            // manifest "b" gives "a"; no primary value and manifest "b" gives "b".
            String primaryResult = null;
            if (primary != null) {
                primaryResult = primary.getString(key);
            }
            if (fallback != null && primaryResult == null) {
                String fallbackResult = fallback.getString(key);
                if (fallbackResult != null) {
                    primaryResult = fallbackResult;
                }
            }
            return primaryResult;
        }

        @Override
        public Boolean getBoolean(String key) {
            Boolean primaryResult = null;
            if (primary != null) {
                primaryResult = primary.getBoolean(key);
            }
            if (fallback != null && primaryResult == null) {
                Boolean fallbackResult = fallback.getBoolean(key);
                if (fallbackResult != null) {
                    primaryResult = fallbackResult;
                }
            }
            return primaryResult;
        }
    }

    static class ManifestConfigProvider implements ConfigProvider {
        private final Context context;

        ManifestConfigProvider(Context context) {
            this.context = context;
        }

        @Override
        public String getString(String key) {
            try {
                ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(
                            context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                // Any failure returns null, including an app with no meta-data bundle.
                return bundle.getString(key);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public Boolean getBoolean(String key) {
            int defValue = 0;
            try {
                ApplicationInfo ai = context.getPackageManager()
                        .getApplicationInfo(
                                context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                // Bundle.getBoolean returns false for a missing key, so the key is checked first:
                // a missing one yields null and leaves the primary value in the chain untouched.
                if (!bundle.containsKey(key)) return null;
                return bundle.getBoolean(key);
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static interface ConfigProvider {
        public String getString(String key);
        public Boolean getBoolean(String key);
    }
}
