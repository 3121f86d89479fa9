/*
 * Stores setting values in a map keyed by SettingKey, falling back to each key's default when no
 * value is set. putValue stores a value and fires a KeyValueEntry only when the value differs, by
 * Objects.equals, from the effective current one.
 */
package app;

import java.util.HashMap;
import java.util.Objects;

@SuppressWarnings("unused")
public final class SettingsStore {
    public interface SettingKey {
        Object getDefaultValue();
    }

    private final AppContext context;
    private final HashMap<SettingKey, Object> values = new HashMap<>();

    private SettingsStore(AppContext context) {
        this.context = context;
    }

    private <T> T getValue(SettingKey key) {
        //noinspection unchecked
        return (T) values.getOrDefault(
                key,
                key.getDefaultValue());
    }

    private <T> void putValue(SettingKey key, T value) {
        // Because the comparison includes the default, setting an unset key to its default stores
        // nothing and fires no event.
        if (!Objects.equals(values.getOrDefault(key,
                key.getDefaultValue()), value)) {
            values.put(key, value);
            context.fireEvent(new KeyValueEntry(key, value));
        }
    }

    private void notifyChange(SettingKey key, Object newValue) {
        context.fireEvent(new KeyValueEntry(key, newValue));
    }
}
