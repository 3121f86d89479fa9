// Stand-in for the engine's com.ixledex.util.Sets: set factories.
package com.ixledex.util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Sets
{
    private Sets()
    {
    }

    /** A set that does not keep its members alive. */
    public static <T> Set<T> weak()
    {
        return Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    }

    public static <T> Set<T> concurrent()
    {
        return ConcurrentHashMap.newKeySet();
    }
}
