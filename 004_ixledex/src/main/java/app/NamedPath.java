package app;

/**
 * Something with a name and a relative directory path under which its files are stored.
 */
public interface NamedPath {
    String getName();

    String getFilePath();
}
