package app;

/**
 * Interface for handling language changes.
 */
public interface LangListener {

    /**
     * Called after translations are updated, on the thread that changed the language.
     */
    void onLangChanged();

}
