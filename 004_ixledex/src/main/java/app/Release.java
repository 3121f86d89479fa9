package app;

/**
 * Represents a release made of a version and a timestamp, and a flag {@code sealed}.
 * <p>
 * Each modifying method can only be called once; it seals the release afterwards.
 */
public final class Release implements Comparable {
    private Version version;
    private Timestamp timestamp;
    private boolean sealed;

    /**
     * The 0.0.0 version is the only state setContent accepts, so this constructor produces the
     * blank instance that Commit.toRelease fills in.
     */
    public Release() {
        this(new Version(0, 0, 0));
    }

    /**
     * Creates a new unsealed Release for the given version with a new Timestamp.
     *
     * @param version version-number
     */
    private Release(final Version version) {
        this.version = version;
        this.timestamp = new Timestamp();
        this.sealed = false;
    }

    @Override
    public String toString() {
        return Commit.toDisplayString(version, timestamp);
    }

    public String toFileName() {
        return Commit.toFileName(version, timestamp);
    }

    /**
     * Set the content explicitly.
     * <p>
     * Works only on an empty instance (e.g. 0.0.0).
     */
    public void setContent(final Version version, final Timestamp timestamp) {
        checkNotSealed();

        // Only the 0.0.0 version is accepted, so a release built by nextPatch, even if still
        // unsealed, cannot be given arbitrary content.
        if (!this.version.equals(new Version(0, 0, 0))) {
            throw new IllegalStateException();
        }

        this.version = version;
        this.timestamp = timestamp;
        // Sealing here means reset and bumpMinor can no longer be called on a release built from a
        // commit.
        this.sealed = true;
    }

    /**
     * Replaces the timestamp with a new one.
     */
    public void reset() {
        checkNotSealed();
        this.timestamp = new Timestamp();
        this.sealed = true;
    }

    /**
     * Updates the minor version and reset patch level to zero.
     * <p>
     * Replaces the timestamp with a new one.
     */
    public void bumpMinor() {
        checkNotSealed();
        // The timestamp is replaced before the version changes; both happen before sealing, so a
        // failure in nextMinor leaves the release unsealed but with a new timestamp.
        this.timestamp = new Timestamp();
        this.version = version.nextMinor();
        this.sealed = true;
    }

    /**
     * Calculates the next version in it's patch level,
     *
     * @return the next patched version
     */
    public Release nextPatch() {
        // The result is a fresh unsealed release with a new timestamp; this release is not changed
        // and need not be unsealed.
        return new Release(version.nextPatch());
    }

    public boolean hasPatch() {
        return version.hasPatch();
    }

    public boolean isZeroPatch() {
        return !version.hasPatch();
    }

    private int compareRelease(final Release other) {
        int compare;

        // First compare the version
        compare = version.compare(other.version);
        if (compare == 0) {
            // then compare the ts
            compare = timestamp.compareTo(other.timestamp);
        }

        return compare;
    }

    private void checkNotSealed() {
        if (sealed) {
            throw new IllegalStateException();
        }
    }

    /**
     * Compares this release with the specified release for very tight equality.
     * <p>
     * Compares {@code major, minor, patch and timestamp}.
     *
     * @param o version-number
     * @return {@code true} is the version is exactly the same.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final Release release = (Release) o;

        // Unlike compareTo, equality includes the major number, so two releases can compare as 0
        // yet not be equal.
        return version.equals(release.version) && timestamp.equals(release.timestamp);
    }

    /**
     * Compares the version and timestamp from the given commit to the version/ts from this release.
     * If there are not the same false will be returned.
     *
     * @param commit The commit to compare with version / ts.
     * @return {@code true} is major, minor, patch and ts are eqaual.
     */
    public boolean matches(final Commit commit) {
        return version.equals(commit.getVersion()) && timestamp.equals(commit.getTimestamp());
    }

    public Version getVersion() {
        return version;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public boolean isSealed() {
        return sealed;
    }

    /**
     * True once the release has been published (handed out beyond the project); the editor
     * publishes no release, so every sealed release can still be tagged (ValidationPanel).
     */
    public boolean isPublished() {
        return false;
    }

    @Override
    public int compareTo(final Object o) {
        // Throws ClassCastException for anything that is not a Release.
        return compareRelease((Release) o);
    }
}
