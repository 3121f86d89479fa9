/*
 * Turns command-line arguments into a LaunchSettings object in two stages. First a loop matches
 * each argument against a fixed prefix or exact flag and stores what it parses. Then the collected
 * fields are turned into display capability settings, and the system look and feel is applied.
 * Arguments that match nothing are ignored. When an option repeats, the last occurrence wins.
 * Values that fail to parse as an enum are dropped silently, so the field keeps its earlier value.
 */
package app;

import com.ixledex.io.ParserUtils;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.opengl.GLApiName;
import com.ixledex.ui.UI;

import java.nio.file.Paths;

import javax.swing.UIManager;

public final class ArgumentParser {

    /**
     * Argument order matters where two options write the same field. Both -openglApi= and
     * -opengles= set glApi, so whichever valid one comes later decides.
     */
    public static LaunchSettings parseArgs(final String[] args) {
        final LaunchSettings options = new LaunchSettings();
        String arg;

        for (final String s : args) {
            arg = s;

            if (arg.startsWith("-openglApi=")) {
                final String szName = arg.substring("-openglApi=".length());

                try {
                    // valueOf needs the exact, case-sensitive name of a constant. Any failure
                    // leaves glApi as it was.
                    options.glApi = GLApiName.valueOf(szName);
                } catch (Exception ignored) {
                }
            } else if (arg.startsWith("-lighting=")) {
                final String szName = arg.substring("-lighting=".length());

                try {
                    options.lighting = LightingMode.valueOf(szName);
                } catch (Exception ignored) {
                }
            } else if (arg.startsWith("-vsync=")) {
                // The prefix alone turns vsync handling on, and the value only picks on or off.
                // For example, "-vsync=no" still enables the mode, with vsync false; it is applied
                // after the loop.
                options.vsyncEnabled = true;
                options.vsync = parseBooleanOption(arg, "-vsync=");
            } else if (arg.equals("-allowSoftware")) {
                options.allowSoftware = true;
            } else if (arg.startsWith("-antialias=")) {
                options.antialias = parseBooleanOption(arg, "-antialias=");
            } else if (arg.equals("-animated")) {
                options.animated = true;
            } else if (arg.startsWith("-transluscent=")) {
                // The parsed value is inverted before it is stored. For example,
                // "-transluscent=on" stores translucent false, and that field later goes straight
                // to setOpaque.
                options.translucent = !parseBooleanOption(arg, "-transluscent=");
            } else if (arg.startsWith("-opengles=")) {
                final int key;
                key = ParserUtils.parseInt(arg.substring("-opengles=".length()));
                // Versions below 11 are ignored. For example, "-opengles=20" selects JOGAMP, marks
                // the ES API and stores version 20, while "-opengles=10" changes nothing.
                if (key >= 11) {
                    options.glApi = GLApiName.JOGAMP;
                    options.displayCapabilities.setGLEsApi(true);
                    options.displayCapabilities.setGLApiVersion(key);
                }
            } else if (arg.startsWith("-opengl=")) {
                final int key;
                key = ParserUtils.parseInt(arg.substring("-opengl=".length()));
                if (key >= 11) {
                    options.displayCapabilities.setGLApiVersion(key);
                }

            } else if (arg.startsWith("-uiScale=")) {
                final float scale = ParserUtils.parseFloat(arg.substring("-uiScale=".length()));
                // This writes the static UI.SCALE at once instead of a LaunchSettings field.
                UI.SCALE = scale;
            } else if (arg.startsWith("-look_and_feel=")) {
                // Only the exact value "os" selects the system look and feel. Any other value
                // clears the flag, even if an earlier argument set it.
                options.lookAndFeelOs = "os".equals(arg.substring("-look_and_feel=".length()));
            } else if (arg.startsWith("-tool=")) {
                options.tool = arg.substring("-tool=".length());
            } else if (arg.startsWith("-model=")) {
                options.modelPath = arg.substring("-model=".length());
            } else if (arg.startsWith("-project=")) {
                options.projectPath = arg.substring("-project=".length());
            } else if (arg.startsWith("-dir=")) {
                options.workingDir = Paths.get(arg.substring("-dir=".length()));
            } else if (arg.startsWith("-plugin=")) {
                // Each -plugin= argument appends to the list, so repeats, including duplicates,
                // are all kept.
                options.plugins.add(arg.substring("-plugin=".length()));
            } else if (arg.startsWith("-fullscreen=")) {
                options.fullscreen = parseBooleanOption(arg, "-fullscreen=");
            } else if (arg.startsWith("-loader_context=")) {
                options.displayCapabilities.setCreateLoaderContext(
                        parseBooleanOption(arg, "-loader_context="));
            }
        }

        // This runs after the loop, so the last -look_and_feel= argument decides. Any Throwable
        // from UIManager is swallowed, and the current look and feel stays.
        if (options.lookAndFeelOs) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (final Throwable ignored) {
            }
        }

        // Auto-detection is turned on only when no ES API was requested and the stored version
        // reads 0, for example when no -opengl= or -opengles= of at least 11 was given.
        if (!options.displayCapabilities.isGLEsApi() && options.displayCapabilities.getGLApiVersion() == 0) {
            options.displayCapabilities.setGLApiVersionAutoDetect(true);
        }

        if (options.antialias) {
            // Antialiasing always requests exactly 4 samples; no option chooses another count.
            options.displayCapabilities.setNumSamples(4);
        }

        if (options.vsyncEnabled) {
            options.displayCapabilities.setVSyncMode(true, options.vsync);
        }

        options.displayCapabilities.setHardwareAcceleration(!options.allowSoftware);

        options.displayCapabilities.setOpaque(options.translucent);

        return options;
    }

    private static boolean parseBooleanOption(
            final String arg, final String name) {
        // The value is the text after the prefix. The comparison is case-sensitive, so only "on"
        // or "true" give true; "TRUE", "1" and "yes" all give false.
        final String value = arg.substring(name.length());
        return "on".equals(value) || "true".equals(value);
    }

}
