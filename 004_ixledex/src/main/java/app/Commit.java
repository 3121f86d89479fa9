package app;

import com.ixledex.io.ParserUtils;

import java.util.StringTokenizer;

import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A git commit whose message starts with a version (major, minor, patch)
 * followed by the seven numbers of a timestamp.
 */
public final class Commit implements Comparable {
    public static Commit parse(final RevCommit revCommit) {
        final String message = revCommit.getFullMessage();
        // Space, dash, underscore, dot, colon and newline all split tokens, so "1.2.3 2020-01-02
        // 03:04:05.6" yields ten numbers: three for the version, seven for the timestamp.
        final StringTokenizer tokens = new StringTokenizer(message, " -_.:\n");
        try {
            return new Commit(
                    revCommit,
                    new Version(
                            ParserUtils.parseInt(tokens.nextToken()),
                            ParserUtils.parseInt(tokens.nextToken()),
                            ParserUtils.parseInt(tokens.nextToken())),
                    new Timestamp(new int[]{
                            ParserUtils.parseInt(tokens.nextToken()),
                            ParserUtils.parseInt(tokens.nextToken()),
                            ParserUtils.parseInt(tokens.nextToken()),
                            ParserUtils.parseInt(tokens.nextToken()),
                            ParserUtils.parseInt(tokens.nextToken()),
                            ParserUtils.parseInt(tokens.nextToken()),
                            ParserUtils.parseInt(tokens.nextToken())})
            );
        } catch (final Exception e) {
            // Exception if no version
        }

        return null;
    }

    private final RevCommit revCommit;
    private final Version version;
    private final Timestamp timestamp;
    private final int hash;

    private Commit(final RevCommit revCommit, final Version version, final Timestamp timestamp) {

        this.revCommit = revCommit;
        this.version = version;
        this.timestamp = timestamp;

        // The hash is fixed at construction from the file name, which depends on the same version
        // and timestamp as equals, so equal commits hash alike.
        this.hash = computeHash();
    }

    public PersonIdent getIdent() {
        PersonIdent result;

        // Prefer the committer, fall back to the author
        if ((result = revCommit.getCommitterIdent()) == null) {
            result = revCommit.getAuthorIdent();
        }

        return result;
    }


    public int compare(final Commit commit) {
        int compare;

        // 1. Compare version
        compare = version.compare(commit.version);
        if (compare == 0) {
            // 2. Compare timestamp only if version is equal
            compare = timestamp.compareTo(commit.timestamp);
        }

        return compare;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        final Commit other = (Commit) obj;
        return version.equals(other.version) && timestamp.equals(other.timestamp);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    private int computeHash() {
        return getFileName().hashCode();
    }

    /**
     * The filename multiuse key.
     *
     * @return The filename from the version and timestamp of this commit.
     */
    private String getFileName() {
        return toFileName(version, timestamp);
    }

    /**
     * The filename multiuse key.
     *
     * @return The filename from the version and timestamp of this commit.
     */
    static String toFileName(final Version version, final Timestamp timestamp) {
        // Colons, slashes and spaces are replaced so the result can be used as a file name; "1.2.3
        // a/b c:d" becomes "1.2.3_a-b_c-d".
        return (version.toString() + " " + timestamp.toString()).replace(":", "-").replace("/", "-").replace(" ", "_");
    }

    @Override
    public String toString() {
        return toDisplayString(version, timestamp);
    }

    public static String toDisplayString(final Version version, final Timestamp timestamp) {
        return version.toString() + " " + timestamp.toString();
    }

    /**
     * Create a release from the current version.
     * <p>
     * The created release will be sealed and has the version/ts from this commit.
     *
     * @return A release that has the same version / timestamp as the commit.
     */
    public Release toRelease() {
        // setContent only works on a 0.0.0 release, so it must start from the default constructor.
        final Release release = new Release();
        release.setContent(version, timestamp);
        return release;
    }

    final RevCommit getRevCommit() {
        return revCommit;
    }

    public Version getVersion() {
        return version;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    @Override
    public int compareTo(final Object o) {
        return compare((Commit) o);
    }
}
