/*
 * Holds one object, fixed at construction, as a Resource; its only getter is private.
 */
package app;

public final class ValueWrapper implements Resource
{
  private final Object value;

  public ValueWrapper(Object value)
  {
    this.value = value;
  }
  
  private Object getValue()
  {
    return value;
  }
}
