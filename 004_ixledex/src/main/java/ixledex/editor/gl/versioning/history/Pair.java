/*
 * Immutable pair of values that HistoryPanel uses as the visit state while building the commit
 * tree; it also acts as a read-only Map.Entry.
 */
package ixledex.editor.gl.versioning.history;

import java.util.Map;
import java.util.Objects;

final class Pair<T, U> implements Cloneable, Map.Entry<T, U> {
	
	public static <T, U> Pair<T, U> of(final T first, final U second) {
		return new Pair<>(first, second);
	}

	public final T first;
	public final U second;
	
	private Pair(final T first, final U second) {
		this.first = first;
		this.second = second;
	}
	
	private Pair<T, U> copy() {
		return of(first, second);
	}
	
	/**
	 * Mixes both hashes in a long and then folds the high 32 bits into the low ones; for example,
	 * hashes 1 and 2 give 31*(31+1)+2 = 994. Unlike equals, this needs both values to be non-null.
	 */
	@Override
	public final int hashCode() {
		final long prime = 31L;
		long result = 1;
		result = prime * result + first.hashCode();
		result = prime * result + second.hashCode();
		return (int) (result ^ (result >> 32));
	}

	@Override
	public final boolean equals(final Object obj) {
		// break ret keeps true for the same instance or when both parts match; break scope falls
		// through to false at the first part that differs; null or another class sets false
		// directly.
		boolean ret = true;
		
		ret: {
  			scope: {
  				if (this == obj)
  					break ret;
  				if (obj == null || getClass() != obj.getClass())
  					ret = false;
  				else {
	  				final Pair<?, ?> other = (Pair<?, ?>) obj;
	  				if (!Objects.equals(first, other.first))
	  					break scope;
	  				if (!Objects.equals(second, other.second))
	  					break scope;
  				}
  				break ret;
  			}
  			ret = false;
		}
		return ret;
	}

	@Override
	public final T getKey() {
		return first;
	}
	
	@Override
	public final U getValue() {
		return second;
	}

	@Override
	public final U setValue(final U value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Object clone() throws CloneNotSupportedException {
		return of(first, second);
	}
}
