/*
 * Command-line entry that installs a WorkerDispatcher, then exports two widget themes in turn,
 * each from a theme XML file into a source directory and a resources directory.
 */
package ixledex.script;

import app.ThemeExporter;

import com.ixledex.IxleDex;
import com.ixledex.threading.WorkerDispatcher;

import java.io.IOException;

public class ThemesBuilder
{

    public static void main(final String[] args) throws IOException
    {

        IxleDex.get().setWorker(new WorkerDispatcher(8));

        new ThemeExporter("theme/be/be.theme.xml", "ixledex-api/ixledex-widget-theme-be/src/", "ixledex-api/ixledex-widget-theme-be/src/main/resources/").export();
        new ThemeExporter("theme/niftygui/nifty.theme.xml", "ixledex-api/ixledex-widget-theme-niftygui/src/", "ixledex-api/ixledex-widget-theme-niftygui/src/main/resources/").export();
    }
}
