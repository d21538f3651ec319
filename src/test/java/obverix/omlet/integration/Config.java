package obverix.omlet.integration;

import obverix.omlib.service.util.ConfigHelper;

/** The host game's integration config, as a game that embeds the SDK ships it: its app's key and secret. */
public class Config implements ConfigHelper.ConfigProvider {
    @Override
    public String getString(String key) {
        if ("omlet.apikey".equals(key)) return "746573742d6170692d6b6579";
        if ("omlet.secret".equals(key)) return "746573742d736563726574";
        return null;
    }

    @Override
    public Boolean getBoolean(String key) {
        return null;
    }
}
