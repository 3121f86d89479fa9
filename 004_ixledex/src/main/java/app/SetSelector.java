/*
 * Maps a source set to a selected set of the same element type.
 */
package app;

import java.util.Set;

public interface SetSelector<T>
{
	Set<T> select(Set<T> source);
}
