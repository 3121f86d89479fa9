package app;

/**
 * The label of the project's head version, shown in the editor's title between brackets: the
 * version's tag name, or the version and time of its commit.
 */
public final class RevisionLabel {
    private final String text;

    /**
     * The text is shown as given; toString returns it unchanged.
     */
    public RevisionLabel(final String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
