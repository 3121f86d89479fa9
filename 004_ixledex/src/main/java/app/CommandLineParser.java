/*
 * Turns command-line arguments into LaunchSettings and derives display capabilities from them.
 * Each argument is matched against fixed prefixes in turn, and an argument that matches none is
 * ignored. A later value overrides an earlier one, except "-plugin=", which adds to a list. After
 * the loop, the look and feel, GL version detection, multisampling, vsync, hardware acceleration
 * and opacity are settled from the collected values.
 */
package app;

import com.ixledex.io.ParserUtils;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.opengl.GLApiName;
import com.ixledex.ui.UI;

import java.nio.file.Paths;

import javax.swing.UIManager;

public final class CommandLineParser {
    public static LaunchSettings parseArgs(String[] args) {
        LaunchSettings settings = new LaunchSettings();
        for (String arg : args) {
            String current;
            if ((current = arg).startsWith("-openglApi=")) {
                String value = current.substring("-openglApi=".length());

                try {
                    // A name that is not a GLApiName constant leaves the default unchanged; the
                    // exception is swallowed.
                    settings.glApi = GLApiName.valueOf(value);
                } catch (Exception ignore) {
                }
            } else if (current.startsWith("-lighting=")) {
                String value = current.substring("-lighting=".length());

                try {
                    settings.lighting = LightingMode.valueOf(value);
                } catch (Exception ignore) {
                }
            } else if (current.startsWith("-vsync=")) {
                // Any "-vsync=" argument turns vsync control on; the value only picks the mode, so
                // "-vsync=off" gives setVSyncMode(true, false).
                settings.vsyncEnabled = true;
                settings.vsync = parseBooleanOption(current, "-vsync=");
            } else if (current.equals("-allowSoftware")) {
                settings.allowSoftware = true;
            } else if (current.startsWith("-antialias=")) {
                settings.antialias = parseBooleanOption(current, "-antialias=");
            } else if (current.equals("-animated")) {
                settings.animated = true;
            } else if (current.startsWith("-transluscent=")) {
                // The parsed value is inverted: "-transluscent=on" stores false, and setOpaque
                // later receives false.
                settings.translucent = !parseBooleanOption(current, "-transluscent=");
            } else if (current.startsWith("-opengles=")) {
                int version;
                // Versions below 11 are ignored; "-opengles=20" switches to the JOGAMP api in ES
                // mode with version 20.
                if ((version = ParserUtils.parseInt(current.substring("-opengles=".length()))) >= 11) {
                    settings.glApi = GLApiName.JOGAMP;
                    settings.displayCapabilities.setGLEsApi(true);
                    settings.displayCapabilities.setGLApiVersion(version);
                }
            } else if (current.startsWith("-opengl=")) {
                int version;
                if ((version = ParserUtils.parseInt(current.substring("-opengl=".length()))) >= 11) {
                    settings.displayCapabilities.setGLApiVersion(version);
                }
            } else if (current.startsWith("-uiScale=")) {
                // Sets the global UI scale immediately, not in the returned settings.
                UI.SCALE = ParserUtils.parseFloat(current.substring("-uiScale=".length()));
            } else if (current.startsWith("-look_and_feel=")) {
                // lookAndFeelOs defaults to true, so only a value other than "os" turns the system
                // look and feel off.
                settings.lookAndFeelOs = "os".equals(current.substring("-look_and_feel=".length()));
            } else if (current.startsWith("-tool=")) {
                settings.tool = current.substring("-tool=".length());
            } else if (current.startsWith("-model=")) {
                settings.modelPath = current.substring("-model=".length());
            } else if (current.startsWith("-project=")) {
                settings.projectPath = current.substring("-project=".length());
            } else if (current.startsWith("-dir=")) {
                settings.workingDir = Paths.get(current.substring("-dir=".length()));
            } else if (current.startsWith("-plugin=")) {
                settings.plugins.add(current.substring("-plugin=".length()));
            } else if (current.startsWith("-fullscreen=")) {
                settings.fullscreen = parseBooleanOption(current, "-fullscreen=");
            } else if (current.startsWith("-loader_context=")) {
                settings.displayCapabilities.setCreateLoaderContext(parseBooleanOption(current, "-loader_context="));
            }
        }

        if (settings.lookAndFeelOs) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Throwable ignore) {
            }
        }

        // With no ES flag and no accepted "-opengl=" version (for example "-opengl=10"), the
        // version is left for auto-detection.
        if (!settings.displayCapabilities.isGLEsApi() && settings.displayCapabilities.getGLApiVersion() == 0) {
            settings.displayCapabilities.setGLApiVersionAutoDetect(true);
        }

        if (settings.antialias) {
            // Antialiasing requests 4 samples; there is no option to choose the count.
            settings.displayCapabilities.setNumSamples(4);
        }

        if (settings.vsyncEnabled) {
            settings.displayCapabilities.setVSyncMode(true, settings.vsync);
        }

        // Software rendering is allowed only by "-allowSoftware", which switches hardware
        // acceleration off.
        settings.displayCapabilities.setHardwareAcceleration(!settings.allowSoftware);
        settings.displayCapabilities.setOpaque(settings.translucent);
        return settings;
    }

    /**
     * Exact, case-sensitive match: "on" and "true" give true, while "yes", "1" or "TRUE" give
     * false.
     */
    private static boolean parseBooleanOption(String text, String prefix) {
        String value = text.substring(prefix.length());
        if (!"on".equals(value) && !"true".equals(value)) {
            return false;
        } else {
            return true;
        }
    }
}
