// Stand-in for the engine's com.ixledex.util.IValueCopy: a value that takes over another's value.
package com.ixledex.util;

public interface IValueCopy<T>
{
    T set(T value);
}
