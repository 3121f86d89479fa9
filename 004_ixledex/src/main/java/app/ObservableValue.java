/*
 * Holds one value and tells listeners whenever a non-null value is replaced or cleared.
 */
package app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ObservableValue {

  private final List<ValueListener> listeners = new ArrayList<ValueListener>();
  private volatile Object value;

  public void setValue(Object value) {
    // Clearing first fires onValueLost for the old value: setting A then B reports A, and setting
    // the same object again reports it too.
    this.clearValue();
    this.value = value;
  }

  public Object getValue() {
    return this.value;
  }

  public void clearValue() {
    Object old = this.value;
    this.value = null;
    // Listeners hear nothing when there was no value to lose.
    if (old != null) {
      Iterator<ValueListener> iterator = this.listeners.iterator();
      while (iterator.hasNext()) {
        ValueListener listener = iterator.next();
        listener.onValueLost(old);
      }
    }
  }

  public interface ValueListener {
    void onValueLost(Object value);
  }

  public void addListener(ValueListener listener) {
    this.listeners.add(listener);
  }

  private void removeListener(ValueListener listener) {
    this.listeners.remove(listener);
  }
}
