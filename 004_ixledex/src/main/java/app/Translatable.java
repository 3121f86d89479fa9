package app;

/**
 * Interface for translation items.
 */
public interface Translatable {

    /**
     * The key must match the property name in the bundle files.
     */
    String getKey();

    void setTranslation(String langString);

    String getText();

    String format(Object... arg);

}
