// Stand-in for the engine's com.ixledex.util.IData: a value that key frames hold: copied and set.
package com.ixledex.util;

public interface IData<T extends IData<T>> extends IValueCopy<T>
{
    T copy();
}
