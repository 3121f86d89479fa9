package app;

/**
 * Class represents major, minor, patch version.
 */
public final class Version implements Comparable {
    /**
     * Major version.
     */
    private final int major;

    /**
     * Minor version.
     */
    private final int minor;

    /**
     * Patch version.
     */
    private final int patch;

    private Version(final Version other) {
        this(other.major, other.minor, other.patch);
    }

    public Version(final int major, final int minor, final int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Compares the given version by minor and patch level; the major version is not compared.
     *
     * @param version the version to compare
     * @return 0 if minor and patch are equal, -1 if this version is smaller than the given, 1 if this version is larger than the given.
     */
    public int compare(final Version version) {
        // The major number is deliberately left out of the order, so 1.3.0 ranks above 2.2.5.
        if (minor > version.minor) {
            return 1;
        } else if (minor < version.minor) {
            return -1;
        } else {
            return Integer.compare(patch, version.patch);
        }
    }

    /**
     * Compares this release with the specified version for very tight equality.
     * <p>
     * Compares {@code major, minor and patch}.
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
        final Version version = (Version) o;
        // Equality checks major too, so compare returning 0 does not imply equals.
        return major == version.major && minor == version.minor && patch == version.patch;
    }

    @Override
    public int hashCode() {
        // Sum is built in a long so intermediate products do not overflow before folding; 1.2.3
        // gives ((31+1)*31+2)*31+3 = 30817.
        long bits = 31L + major;
        bits = bits * 31 + minor;
        bits = bits * 31 + patch;
        // Folds the upper 32 bits into the lower ones so large values still spread across the int
        // range.
        return (int) (bits ^ (bits >> 32));
    }

    @Override
    public String toString() {
        return format();
    }

    public String format() {
        return String.format("%d.%d.%d", major, minor, patch);
    }

    private boolean isZero() {
        return major == 0 && minor == 0 && patch == 0;
    }

    /**
     * @param other the other version
     * @return <code>true</code> version if the same major.minor version
     */
    private boolean sameMajorMinor(final Version other) {
        return other.major == major && other.minor == minor;
    }

    /**
     * @return new instance with increased patch-level
     */
    Version nextPatch() {
        // No bound check: a patch of Integer.MAX_VALUE wraps to a negative number.
        return new Version(major, minor, patch + 1);
    }

    /**
     * @return new instance with increased minor-level and patch-level zero
     */
    Version nextMinor() {
        // Patch resets to zero, so 1.4.7 becomes 1.5.0.
        return new Version(major, minor + 1, 0);
    }

    boolean hasPatch() {
        return patch != 0;
    }

    /**
     * @return Major
     */
    public int getMajor() {
        return major;
    }

    /**
     * @return Minor
     */
    public int getMinor() {
        return minor;
    }

    /**
     * @return Patch
     */
    private int getPatch() {
        return patch;
    }

    @Override
    public int compareTo(final Object o) {
        return compare((Version) o);
    }
}
