/*
 * Starts a tool's module through DefaultRenderer.createApplication with parsed command-line
 * options, waits in awaitReady until the context is ready and its UI has contents, then inspects
 * the module's widgets, menu or loaded state. Each test destroys the application in a finally
 * block, so a failed check still ends its frame loop. A static initializer copies stderr into a
 * buffer, which awaitReady searches together with the log panel for theme errors.
 */
package app;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Widget;
import ixledex.hydraxskyx.SoldelioSkyxModule;
import ixledex.viewer.ModelViewer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each window program started the way its main starts it, on the engine stand-in's frame loop.
 */
class StartTest
{
    @TempDir
    Path dir;

    /** What the program prints on stderr, kept while still printed. */
    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * Runs once when the class loads, so the output of every start in this class passes through
     * printed.
     */
    static
    {
        PrintStream err = System.err;
        // Each byte goes to the buffer and then to the old stream, so the console still shows it.
        System.setErr(new PrintStream(new OutputStream()
        {
            // Synchronized so bytes written from several threads reach the buffer and the console
            // in the same order.
            @Override
            public synchronized void write(int b)
            {
                printed.write(b);
                err.write(b);
            }
        }, true));
    }

    static AppContext start(String[] args, Class<? extends Module> module) throws InterruptedException
    {
        AppContext app = DefaultRenderer.createApplication(new ApplicationOptions(CommandLineParser.parseArgs(args)));
        app.addModule(module);
        // The raw cast lets the wildcard class reach startModule; the start action does nothing.
        app.startModule((Class) module, m -> { });
        return awaitReady(app);
    }

    static AppContext awaitReady(AppContext app) throws InterruptedException
    {
        // Polls every 50 ms, at most 200 times (about 10 s); getContents must be non-null because
        // the log label is looked up through it.
        for (int i = 0; i < 200 && (!app.isReady() || app.getUi().getContents() == null); i++) Thread.sleep(50);
        assertTrue(app.isReady(), "the start task ends");
        Label log = (Label) app.getUi().getContents().findWidget("logpanel-contents");
        // (?s) lets the dot cross line breaks. printed is never reset, so text printed during an
        // earlier start in the same run is found here too.
        assertFalse((printed + " " + log.getText()).matches("(?s).*(theme\\.xml|logPanel).*"), "no theme error is printed or logged");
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

    @Test
    void viewerStartsAndLoadsTheModelGiven() throws Exception
    {
        Path obj = dir.resolve("tri.obj");
        // One object with three vertices and one face, so the viewer ends up with exactly one
        // mesh.
        Files.writeString(obj, "o tri\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n");
        LaunchSettings options = CommandLineParser.parseArgs(new String[]{"-tool=viewer", "-model=" + obj});
        AppContext app = DefaultRenderer.createApplication(new ApplicationOptions(options));
        app.addModule(ModelViewer.class);
        app.addModule(ShaderEditor.class);
        // The start action reads the file at the path that -model put into options.modelPath and
        // loads it into the viewer.
        app.startModule(ModelViewer.class, viewer -> {
            com.ixledex.model.reader.ModelReaderSettings settings = new com.ixledex.model.reader.ModelReaderSettings();
            settings.stream = new com.ixledex.io.Stream(options.modelPath);
            new ModelLoadCommand(settings).loadModel(viewer);
        });
        try
        {
            awaitReady(app);
            ModelViewer viewer = app.getCurrentModule();
            assertNotNull(viewer.createWidget().findWidget("viewer-menu"), "viewer.ui.xml is built");
            // The load can end after the start, so the model is polled.
            for (int i = 0; i < 100 && viewer.getModel() == null; i++) Thread.sleep(50);
            assertEquals(1, viewer.getModel().getMeshes().size());
        } finally
        {
            app.getApplication2().destroy();
        }
    }

    @Test
    void shaderEditorStartsWithItsDefaultMaterial() throws Exception
    {
        AppContext app = DefaultRenderer.createApplication(new ApplicationOptions(CommandLineParser.parseArgs(new String[]{"-tool=shader"})));
        app.addModule(ModelViewer.class);
        app.addModule(ShaderEditor.class);
        app.startModule(ShaderEditor.class, new DefaultShaderCommand());
        try
        {
            awaitReady(app);
            ShaderEditor editor = app.getCurrentModule();
            assertNotNull(editor.createWidget());
            assertNotNull(editor.createMenu());
            assertNotNull(editor.getMaterialState().getMaterial(), "the start action sets a material");
        } finally
        {
            app.getApplication2().destroy();
        }
    }

    @Test
    void worldEditorStartsWithItsEditorPanelAndMenu() throws Exception
    {
        LaunchSettings settings = CommandLineParser.parseArgs(new String[0]);
        AppContext app = DefaultRenderer.createApplication(new ApplicationOptions(settings));
        // registerEditor is private and static: reached by reflection, invoked with a null
        // receiver.
        java.lang.reflect.Method register = ixledex.editor.WorldEditorApp.class.getDeclaredMethod("registerEditor", AppContext.class, LaunchSettings.class);
        register.setAccessible(true);
        register.invoke(null, app, settings);
        try
        {
            awaitReady(app);
            ixledex.editor.BonzaiEditor editor = app.getCurrentModule();
            assertNotNull(editor.createWidget());
            ixledex.editor.ui.EditorMenu menu = (ixledex.editor.ui.EditorMenu) editor.createMenu();
            // With no -project argument nothing is open, so each of these six entries must be
            // disabled.
            for (com.ixledex.ui.widget.Menu entry : new com.ixledex.ui.widget.Menu[] {menu.getSave(), menu.getClose(), menu.getHistorymenu(), menu.getUndo(), menu.getRedo(), menu.getPlugins()})
                assertFalse(entry.isEnabled(), "with no project open " + entry.getText() + " is disabled");
            // Lets frames run for 200 ms with nothing open; isReady must still hold after them.
            Thread.sleep(200);
            assertTrue(app.isReady(), "frames run with no project open");
        } finally
        {
            app.getApplication2().destroy();
        }
    }

    @Eager
    static final class Counter
    {
        /**
         * volatile because the handler writes it on its own thread while the test thread polls it.
         */
        volatile Thread handledOn;

        @Async
        @Subscribes(eventType = Ping.class)
        void onPing()
        {
            handledOn = Thread.currentThread();
        }
    }

    static final class Ping implements Resource
    {
    }

    @Test
    void asyncSubscribersOfAModuleRunOnTheWorker() throws Exception
    {
        AppContext app = start(new String[0], SoldelioSkyxModule.class);
        try
        {
            Counter counter = new Counter();
            app.register(counter);
            app.postEvent(new Ping());
            // Polls every 20 ms, up to 100 times (about 2 s), for the handler to run; then its
            // thread must differ from the test's.
            for (int i = 0; i < 100 && counter.handledOn == null; i++) Thread.sleep(20);
            assertNotNull(counter.handledOn);
            assertNotSame(Thread.currentThread(), counter.handledOn);
        } finally
        {
            app.getApplication2().destroy();
        }
    }
}
