package ixledex.script;

import app.ThemeGenerator;

import com.ixledex.IxleDex;
import com.ixledex.threading.WorkerDispatcher;

import java.io.IOException;

/**
 * Build the themes from the theme.xml.
 */
public class ThemesBuilder {

    public static void main(String[] args) throws IOException {
        // The worker dispatcher is set up before any generator runs, so generation can use its
        // eight workers.
        IxleDex.get().setWorker(new WorkerDispatcher(8));

        // Build the "be" theme.
        ThemeGenerator themeGenerator = new ThemeGenerator(
                "theme/be/be.theme.xml",
                "ixledex-api/ixledex-widget-theme-be/src/",
                "ixledex-api/ixledex-widget-theme-be/src/main/resources/"
        );
        // The paths are relative, so the builder must be started from the directory that holds
        // both theme and ixledex-api.
        themeGenerator.generate();

        // Build the "niftygui" theme.
        ThemeGenerator themeGenerator2 = new ThemeGenerator(
                "theme/niftygui/nifty.theme.xml",
                "ixledex-api/ixledex-widget-theme-niftygui/src/",
                "ixledex-api/ixledex-widget-theme-niftygui/src/main/resources/"
        );
        // The themes are built one after another; an IOException in the first stops the second.
        themeGenerator2.generate();
    }

}
