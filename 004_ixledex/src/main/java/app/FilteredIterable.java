/*
 * Wraps a source Iterable of snapshot entries and yields them through a look-ahead iterator. The
 * iterator drops null entries and, when a filter string is set, entries whose matches test fails.
 * Removal is not supported.
 */
package app;

import java.util.Iterator;
import java.util.NoSuchElementException;

final class FilteredIterable<T extends SnapshotEntry> implements Iterable<T> {

  private final Iterable<T> source;
  private final String filter;

  @Override
  public Iterator<T> iterator() {
    return new FilteredIterator(this.source.iterator(), this.filter);
  }

  public FilteredIterable(Iterable<T> source) {
    this.source = source;
    this.filter = null;
  }

  final class FilteredIterator implements Iterator<T> {
    private final Iterator<T> source;
    private T next = null;
    private final String filter;

    @Override
    public boolean hasNext() {
      // Pulls from the source until a kept entry is buffered in next or the source runs out.
      // Repeated calls without next() keep the buffered entry in place.
      while (this.next == null && this.source.hasNext()) {
        this.next = this.source.next();
        if (this.next != null && this.filter != null && !this.next.matches(this.filter)) this.next = null;
      }
      return this.next != null;
    }

    private T takeNext() {
      // Fills the buffer, then empties it so each entry is handed out once. An empty buffer here
      // means the source is exhausted.
      this.hasNext();
      SnapshotEntry nextEntry = this.next;
      this.next = null;
      if (nextEntry == null) throw new NoSuchElementException();
      return (T)nextEntry;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    @Override
    public T next() {
      return this.takeNext();
    }

    FilteredIterator(Iterator<T> source, String string) {
      this.source = source;
      this.filter = null;
    }
  }
}
