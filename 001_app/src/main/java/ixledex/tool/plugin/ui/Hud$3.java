package ixledex.tool.plugin.ui;

import java.io.File;
import java.util.function.Predicate;

/**
 * A catch-all file filter that accepts every file and is shown under the label "*".
 */
final class Hud$3 implements Predicate<File>
{

    private Hud owner;

    Hud$3(Hud hud)
    {
        super();
        this.owner = hud;
    }

    @Override
    public final String toString()
    {
        return "*";
    }

    private boolean accepts()
    {
        return true;
    }

    @Override
    public final boolean test(File arg0)
    {
        return true;
    }
}
