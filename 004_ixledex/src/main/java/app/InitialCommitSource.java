package app;

import java.io.File;
import java.io.IOException;

/**
 * Makes the initial commit(s) if the repository is created new.
 */
public interface InitialCommitSource {

    /**
     * @return whether to do an initial commit
     */
    boolean wantsInitialCommit();

    /**
     * Creates the initial contents of the repository. Generally this is a simple README file.
     * @param directory repository directory
     * @return commit message
     * @throws IOException if the contents cannot be written
     */
    String createInitialCommit(File directory) throws IOException;
}
