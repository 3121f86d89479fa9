package app;

import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;
import ixledex.hydraxskyx.SoldelioSkyxModule;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each window program started the way its main starts it, on the engine stand-in's frame loop.
 */
class StartTest
{
    static AppContext start(String[] args, Class<? extends Module> module) throws InterruptedException
    {
        AppContext app = DefaultRenderer.createApplication(new ApplicationOptions(CommandLineParser.parseArgs(args)));
        app.addModule(module);
        app.startModule((Class) module, m -> { });
        for (int i = 0; i < 200 && !app.isReady(); i++) Thread.sleep(50);
        assertTrue(app.isReady(), "the start task ends");
        return app;
    }

    @Test
    void skyAndWaterEditorBuildsItsModule() throws Exception
    {
        AppContext app = start(new String[0], SoldelioSkyxModule.class);
        try
        {
            Module module = app.getCurrentModule();
            assertInstanceOf(SoldelioSkyxModule.class, module);
            Widget root = module.createWidget();
            assertNotNull(root.findWidget("skyx"), "the layout's panels are bound");
            Menu menu = module.createMenu();
            assertNotNull(menu);
            assertNotNull(app.getHud(), "the context's services are injected");
            assertNotNull(app.getPluginUi());
        } finally
        {
            app.getApplication2().destroy();
        }
    }
}
