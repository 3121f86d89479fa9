/*
 * An event that pairs a settings key with an untyped value. getValue casts without a check, so a
 * wrong type fails only where the result is used.
 */
package app;

public final class KeyValueEntry<Key extends SettingsStore.SettingKey> implements Event {
  private final Key key;
  private final Object value;

  private <T> T getValue() {
    return (T)this.value;
  }

  public KeyValueEntry(Key key, Object value) {
    this.key = key;
    this.value = value;
  }

  private Key getKey() {
    return this.key;
  }
}
