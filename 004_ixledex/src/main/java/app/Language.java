package app;

/**
 * List of supported languages.
 */
public enum Language {

    /**
     * auto_detect uses the JVM default locale; dev uses no locale, so keys show raw.
     */
    auto_detect, en, fr, de, dev
}
