/*
 * Attribute holding a key and an arbitrary value.
 */
package app;

public final class KeyedAttribute<Key extends Keys.Key> implements Attribute {

  private final Key key;
  private final Object val;

  public KeyedAttribute(Key key, Object val) {
    this.key = key;
    this.val = val;
  }

  private final Key getKey() {
    return key;
  }

  private final <T> T getValue() {
    // The cast is unchecked, so a wrong requested type fails at the caller's use, not here.
    return (T) val;
  }
}
