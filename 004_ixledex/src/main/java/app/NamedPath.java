package app;

/**
 * Something with a name and a relative directory path under which its files are stored.
 */
public interface NamedPath {
    /**
     * Implementers give either getName or getName4 (the same full name); each falls back to the
     * other.
     */
    default String getName() {
        return getName4();
    }

    default String getName4() {
        return getName();
    }

    String getFilePath();
}
