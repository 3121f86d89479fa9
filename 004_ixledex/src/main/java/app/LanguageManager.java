/*
 * Loads translations for a chosen Language and pushes them into each Translatable key. setLanguage
 * maps the language to a Locale and builds an ordered chain of bundles: the tool bundle first,
 * then one for each module's required file. It then resolves every Strings constant and every
 * module enum constant against that chain, and the first bundle that has the key wins. Each result
 * is stored in the translations map and set on the key. When the call finishes, a LangChangedEvent
 * is posted through the AppContext and each registered LangListener is called.
 */
package app;

import com.ixledex.io.log.Log;
import com.ixledex.opengl.GLc;
import com.ixledex.util.Array;
import com.ixledex.util.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Helper to load and set the language.
 */
public final class LanguageManager {

    private static String poweredByText = "Powered by Bonzai Engine: studio.example";
    private static String thirdPartyText = "and third parties:\n LWJGL lwjgl.org\n nifty-gui nifty-gui.lessvoid.com";
    private static String contactEmail = "contact@studio.example";

    private static String englishName = "English";
    private static String frenchName = "Français";
    private static String germanName = "Deutsch";
    private static String devName = "Dev";
    private static String saveLangFileLabel = "Save the language file";

    static {
        // Runs once, when the class is initialized, so this key has a text before any language is
        // set; the first setLanguage call overwrites it.
        Strings.loading.setTranslation("Loading");
    }

    /**
     * Key<->description
     */
    private final HashMap<Translatable, String> translations = new HashMap<>();

    /**
     * Control reading property bundles with the given encoding.
     */
    private static final class EncodingControl extends ResourceBundle.Control {

        /**
         * Charset name used to decode each properties file this control reads.
         */
        private final String encoding;

        @Override
        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IOException {
            // The base name and locale become a resource path, for example base "a.B" with
            // Locale.FRENCH gives bundle "a.B_fr" and resource "a/B_fr.properties".
            String bundleName = toBundleName(baseName, locale);

            String resourceName = toResourceName(bundleName, "properties");

            PropertyResourceBundle bundle = null;
            InputStream stream = null;

            // A reload bypasses the loader's stream lookup and opens the URL directly, with
            // caching turned off, so an edited file is read again.
            if (reload) {
                URL url = loader.getResource(resourceName);

                if (url != null) {
                    URLConnection connection = url.openConnection();
                    if (connection != null) {
                        // Disable caches to get fresh data for reloading.
                        connection.setUseCaches(false);
                        stream = connection.getInputStream();
                    }
                }
            } else {
                stream = loader.getResourceAsStream(resourceName);
            }
            // A missing resource leaves bundle null; under the ResourceBundle.Control contract,
            // null tells the lookup to try the next candidate locale.
            if (stream != null) {
                try {
                    bundle = new PropertyResourceBundle(new InputStreamReader(stream, encoding));
                } finally {
                    // Closed in finally, so the stream is released even when parsing the
                    // properties throws.
                    stream.close();
                }
            }

            return bundle;
        }

        private EncodingControl(String encoding) {
            this.encoding = encoding;
        }
    }

    /**
     * Bundle metadata: base name and path pattern.
     */
    public static final class BundleDescriptor {

        /**
         * Name passed to ResourceBundle.getBundle in setLanguage.
         */
        public final String baseName;
        /**
         * Format string with one %s, which is filled with a language code.
         */
        private final String pathPattern;

        /**
         * Tries the locale's language code first and then English, for example
         * "/x/Y_%s.properties" with French gives "/x/Y_fr.properties" and then
         * "/x/Y_en.properties"; returns null when neither exists, and the caller must close any
         * stream it gets.
         */
        public InputStream openStream(Locale locale) {
            InputStream in = null;
            try {
                in = getClass().getResourceAsStream(String.format(pathPattern, locale.getLanguage()));
            } catch (final Throwable t) {
                // Silently ignore any errors.
            }
            if (null == in) {
                // If not found, try loading default language (English).
                try {
                    in = getClass().getResourceAsStream(String.format(pathPattern, Locale.ENGLISH));
                } catch (final Throwable t) {
                    // Silently ignore any errors.
                }
            }
            return in;
        }

        public BundleDescriptor(String baseName, String pathPattern) {
            this.baseName = baseName;
            this.pathPattern = pathPattern;
        }
    }

    /**
     * Bundle descriptor
     */
    public Array<BundleDescriptor> getBundleDescriptors() {
        // Order matters: setLanguage searches the bundles in this order, so the tool bundle, added
        // first, takes precedence over module bundles for any key they share.
        final Array<BundleDescriptor> descriptors = new Array<>();

        descriptors.add(new BundleDescriptor("ixledex.tool.Tool", "/ixledex/tool/Tool_%s.properties"));

        for (final ModuleInfo module : engine.getModules()) {

            for (String baseName : module.requiredFiles()) {
                // Each dot becomes a slash and the result is rooted at the classpath, for example
                // "a.b.C" gives "/a/b/C_%s.properties"; the regex "[.]" matches a literal dot.
                final String pathPattern = "/" + baseName.replaceAll("[.]", "/") + "_%s.properties";

                descriptors.add(new BundleDescriptor(baseName, pathPattern));
            }
        }
        return descriptors;
    }

    /**
     * @return the keys
     */
    private Array<Translatable> getTranslatableKeys() {
        // Starts with every Strings constant, then appends the constants of each module's
        // dependency classes in module order.
        final Array<Translatable> keys = Array.of(Strings.values());

        for (final ModuleInfo module : engine.getModules()) {
            for (final Class<?> clazz : module.dependencies()) {
                if (clazz.isEnum()) {
                    keys.addAll((List) Arrays.asList(clazz.getEnumConstants()));
                } else {
                    // Every class listed in a module's dependencies must be an enum; a single
                    // class of any other kind aborts key collection.
                    throw new IllegalArgumentException("Wrong module configuration");
                }
            }
        }
        return keys;
    }

    /**
     * Update translation for current languageCode
     *
     * @param language
     *     fr en
     * @return <pre>true</pre> if current language was different.
     */
    public boolean setLanguage(Language language) {
        // Check and save language
        synchronized (this) {
            // Setting the current language again does nothing: no reload, no save and no
            // notification.
            if (this.language == language) {
                return false;
            }
            this.language = language;
            // Save setting
            final StudioSettings studioSettings = engine.getProjectStore();
            // The choice is saved only when a project store is present; the translations are
            // reloaded either way.
            if (studioSettings != null) {
                studioSettings.setLanguage(this.language);
            }
            // Create chain of bundle
            boolean fallbackMissing = false;
            final Locale locale = getLocale();
            final Array<BundleDescriptor> descriptors = getBundleDescriptors();
            final Array<ResourceBundle> bundles = new Array<>();
            // The dev language has a null locale, so no bundles are loaded and every key falls
            // back to its own name.
            if (locale != null) {
                ResourceBundle bundle;
                for (final BundleDescriptor descriptor : descriptors) {
                    try {
                        // Uses the default bundle lookup, which can return a parent or
                        // default-locale bundle instead of throwing. If the English lookup in the
                        // catch also fails, its MissingResourceException leaves setLanguage with
                        // the new language already stored.
                        bundle = ResourceBundle.getBundle(descriptor.baseName, locale);
                    } catch (final MissingResourceException mre) {
                        // Try to get English as fallback
                        bundle = ResourceBundle.getBundle(descriptor.baseName, Locale.ENGLISH);
                        // With auto_detect, having to fall back to English counts as a missing
                        // translation.
                        fallbackMissing |= language == Language.auto_detect;
                    }
                    if (null != bundle) {
                        // Also flags a bundle whose language differs from the one requested, for
                        // example asking for fr and getting the root bundle, whose language is "".
                        fallbackMissing |= !bundle.getLocale().getLanguage().equals(locale.getLanguage());
                        // Outside Android, re-decode the ISO-8859-1 read values as UTF-8
                        if (!GLc.android) {
                            // The cast assumes the lookup returned a properties-based bundle.
                            final PropertyResourceBundle delegate = (PropertyResourceBundle) bundle;
                            bundle = new ResourceBundle() {
                                @Override
                                public Enumeration<String> getKeys() {
                                    return delegate.getKeys();
                                }

                                @Override
                                protected Object handleGetObject(String key) {
                                    // Each value is turned back into its ISO-8859-1 bytes and
                                    // decoded as UTF-8, so the two chars 0xC3 0xA9 become "é".
                                    String stringValue = (String) delegate.handleGetObject(key);
                                    try {
                                        stringValue = new String(stringValue.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                                    } catch (Throwable t) {
                                        // An absent key makes the value null and the conversion
                                        // throw; returning null makes getString throw
                                        // MissingResourceException, which the resolve loop
                                        // catches.
                                        stringValue = null;
                                    }
                                    return stringValue;
                                }
                            };
                        }
                        bundles.add(bundle);
                    }
                }
            }
            // Resolve keys
            translations.clear();
            // The translations map is cleared first, so a non-null previous value below can only
            // come from a key that appears twice in this list.
            final Array<Translatable> keys = new Array<>();
            for (final Translatable key : getTranslatableKeys()) {
                keys.add(key);
            }
            for (final Translatable key : keys) {
                String description = null;
                final String keyString = key.getKey();
                // Bundles are searched in descriptor order and the first one with the key wins.
                for (final ResourceBundle bundle : bundles) {
                    try {
                        description = bundle.getString(keyString);
                    } catch (final MissingResourceException mre) {
                    }
                    // Stop search
                    if (null != description) {
                        break;
                    }
                }
                String previous;
                // Save
                if (description != null) {
                    previous = translations.put(key, description);
                    key.setTranslation(description);
                } else {
                    // An unresolved key maps to its own key string in the map, while its
                    // translation is cleared so its text falls back to the enum name.
                    previous = translations.put(key, keyString);
                    key.setTranslation(null);
                    // Missing keys are logged only when a locale was chosen, so the dev language
                    // logs nothing.
                    if (locale != null) {
                        Log.println("Translation missing for " + keyString);
                    }
                }
                if (previous != null) {
                    Log.println("Translation already available for " + keyString);
                }
            }
            // Runs only when some bundle came from a different language or auto_detect fell back
            // to English; the action gets the requested locale and the current module.
            if (fallbackMissing) {
                new ExportLanguageAction(locale).run(engine.getCurrentModule());
            }
        }
        // Notify
        notifyLanguageChanged();

        return true;
    }

    public Locale getLocale() {
        // Throws NullPointerException if called before the first setLanguage, because language
        // starts as null.
        switch (language) {
            case fr:
                return Locale.FRENCH;
            case de:
                return Locale.GERMAN;
            case dev:
                return null;
            case auto_detect:
                // auto_detect follows the JVM default locale, read each time this method runs.
                return Locale.getDefault();
            case en:
            default:
                return Locale.ENGLISH;
        }
    }

    //-------------------------------------------------------------------------------------------------
    // Listeners
    private final Set<LangListener> listeners = Sets.weak();

    @Deprecated
    public void addListener(LangListener langListener) {
        // Adding and iterating both lock the same set, so registration from another thread waits
        // while listeners are being notified.
        synchronized (listeners) {
            listeners.add(langListener);
        }
    }

    /**
     * On change, notify listener.
     */
    public void addLangListener(LangListener langListener) {
        // Delegates to the deprecated method, which holds the actual registration.
        addListener(langListener);
    }

    private void notifyLanguageChanged() {
        // Runs after the synchronized block in setLanguage has ended, so the event is posted and
        // listeners run without the manager's lock held.
        engine.post(new LangChangedEvent());

        // Listeners are called on the calling thread while the set's lock is held.
        synchronized (listeners) {
            for (LangListener langListener : listeners) {
                langListener.onLangChanged();
            }
        }
    }

    //-------------------------------------------------------------------------------------------------
    private final AppContext engine;
    //-------------------------------------------------------------------------------------------------
    private Language language;

    public Language getLanguage() {
        // Null until the first setLanguage call.
        return language;
    }

    //-------------------------------------------------------------------------------------------------
    private LanguageManager(AppContext engine) {
        // The constructor only stores the context; no language is set until setLanguage is called.
        this.engine = engine;
    }

}
