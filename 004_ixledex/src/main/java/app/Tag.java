/*
 * Pairs a tag name with its parsed Commit; tags sort by the commit's version and then its
 * timestamp, and print as their name.
 */
package app;

public final class Tag implements Comparable {
    @Override
    public String toString() {
        return name;
    }

    private int compareByCommit(final Tag prev) {
        return commit.compare(prev.commit);
    }

    public Tag(final String name, final Commit commit) {
        this.name = name;
        this.commit = commit;
    }

    public final String name;
    public final Commit commit;

    @Override
    public int compareTo(final Object o) {
        final Tag prev = (Tag) o;
        return commit.compare(prev.commit);
    }
}
