/*
 * Wraps one config module's JsonObject and reads typed values from it by key. The getters differ
 * on a missing key: getInt, getLong and getColorAsInt return 0, getString returns null after a
 * warning, and the OrDefault and OrNew variants return their fallback. getBool, getFloat,
 * getStringList and getAlphaFromColor need the key to be present. Every read goes to the single
 * stored object, so a module reflects exactly the JSON it was built with.
 */
package de.rennemex.mlfbase.types;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import de.rennemex.mlfbase.utility.ACKColorUtility;
import de.rennemex.mlfbase.utility.Logger;

import java.util.ArrayList;
import java.util.List;

public class ConfigModule {
    private JsonObject configObject;

    public ConfigModule(JsonObject jsonObject) {
        // A null object is only logged; it is still stored and is not replaced by an empty one.
        if (jsonObject == null)
            Logger.LogError("Parameter configObject is empty (null)");
        configObject = jsonObject;
    }

    public boolean getBool(String key) {
        return configObject.get(key).getAsBoolean();
    }

    public boolean getBoolOrDefault(String key, boolean defaultValue) {
        if (!hasKey(key))
            return defaultValue;
        return getBool(key);
    }

    public boolean getBoolOrDefault(String key) {
        return getBoolOrDefault(key, false);
    }

    public String getString(String key) {
        Logger.LogDebug("PEConfigReader : Reading param " + key);

        // A key mapped to JSON null is treated like a missing key, and a present value is trimmed
        // only at its two ends.
        if (configObject.get(key) == null
                || configObject.get(key).isJsonNull()) {
            Logger.LogWarning("PEConfigReader : Parameter " + key + " is not defined in config");
            return null;
        }

        return configObject.get(key).getAsString().trim();
    }

    public List<String> getStringListOrNew(String key) {
        List<String> list = new ArrayList<String>();
        if (!hasKey(key))
            return list;
        // Items are split on commas but not trimmed, so "a, b" gives "a" and " b"; the empty check
        // keeps an empty value from turning into a list with one empty item.
        String value = getString(key);
        if (TextUtils.isEmpty(value))
            return list;
        for (String item : value.split(",")) {
            list.add(item);
        }
        return list;
    }

    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<String>();
        // Unlike getStringListOrNew, this neither checks for the key nor trims the value.
        for (String item : configObject.get(key).getAsString().split(",")) {
            list.add(item);
        }
        return list;
    }

    public int getInt(String key) {
        return configObject.has(key) ? configObject.get(key).getAsInt() : 0;
    }

    public long getLong(String key) {
        return configObject.has(key) ? configObject.get(key).getAsLong() : 0;
    }

    public float getFloat(String key) {
        return configObject.get(key).getAsFloat();
    }

    public int getColorAsInt(String key) {
        if (!hasKey(key))
            return 0;
        return ACKColorUtility.processColorFromRGBAString(configObject.get(key).getAsString());
    }

    public int getAlphaFromColor(String key) {
        // Takes the fourth comma part as an alpha in 0..1 and scales it with truncation, so
        // "1,0,0,0.5" gives 127.
        return (int) (Float.parseFloat(configObject.get(key).getAsString().split(",")[3]) * 255);
    }

    public boolean hasKey(String key) {
        return configObject.has(key);
    }
}
