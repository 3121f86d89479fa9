/*
 * Drives the running sky and water editor end to end. start launches it through its main, installs
 * the test Keyboard as the scene's input, waits for the start task and reaches the world by
 * reflection. Every UI change goes through onFrame so it runs on the frame thread, and frames(n)
 * then waits for n newly rendered frames so assertions see the result. Tests type into named
 * fields, toggle check boxes, click Apply or Reset, fire key events at the panel's view or hold
 * keys in the Keyboard's sets, then compare the sky, light and water with what was sent. All tests
 * share one application, world and panel, so state one test leaves behind carries into the next.
 */
package ixledex.hydraxskyx;

import app.FrameThread;
import app.AppContext;
import app.UiScene;
import app.WorldScene;
import com.ixledex.effects.skyx.AtmosphereManager;
import com.ixledex.effects.skyx.ColorGradient;
import com.ixledex.effects.skyx.SkyX;
import com.ixledex.effects.skyx.VolClouds;
import com.ixledex.effects.soldelio.Perlin;
import com.ixledex.effects.soldelio.ProjectedGrid;
import com.ixledex.effects.soldelio.SoldeLio;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.input.IInput;
import com.ixledex.light.Light;
import com.ixledex.math.Color3;
import com.ixledex.math.Point;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.scene.Scene;
import com.ixledex.texture.Texture;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import ixledex.hydraxskyx.ui.SkyxPanel;
import ixledex.hydraxskyx.ui.SoldelioPanel;
import ixledex.hydraxskyx.ui.SoldelioSkyxEditorPanel;
import ixledex.tool.plugin.ui.popup.AboutPanel;
import ixledex.tool.plugin.ui.widget.NumericField;
import ixledex.tool.plugin.ui.widget.NumericIntField;
import ixledex.tool.plugin.ui.widget.math.Color3Field;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import soldelio.water.SoldeLioMaterialManager;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The sky and water editor started from its main, its jobs driven through its panel, its view's keys and the
 * keyboard it polls each frame.
 */
class SkyWaterEditorTest
{
    /**
     * Set once in start and shared by every test; values a test applies to the world or types into
     * the panel remain for the tests after it.
     */
    static AppContext app;
    static SoldelioSkyxModule module;
    static WorldScene world;
    static SoldelioSkyxEditorPanel panel;
    /**
     * Installed as the scene's input in start, so each frame's keyboard polling reads these sets
     * instead of a real device.
     */
    static final Keyboard keyboard = new Keyboard();

    /** A keyboard for the window: keys held down, and clicks reported once to the next poll. */
    static final class Keyboard implements IInput
    {
        /**
         * Keys stay held for as long as they remain in the set; concurrent sets are used because
         * the test thread adds and removes while the frame thread reads.
         */
        final Set<Integer> held = ConcurrentHashMap.newKeySet();
        /**
         * A click stays here until isKeyClicked is called for that code and removes it, so each
         * added click is reported to a single poll.
         */
        final Set<Integer> clicked = ConcurrentHashMap.newKeySet();

        @Override
        public float isKeyPressed(int keyCode)
        {
            // Reports 1 or 0 as a float, so a held key reads as fully pressed.
            return held.contains(keyCode) ? 1 : 0;
        }

        @Override
        public float isKeyClicked(int keyCode)
        {
            // remove returns true only if the code was present, which both reports the click and
            // consumes it; a second call for the same click returns 0.
            return clicked.remove(keyCode) ? 1 : 0;
        }

        @Override
        public boolean isKeyReleased(int keyCode)
        {
            // Releases and mouse buttons are never reported, and the pointer is always a fresh
            // default point, so only key presses and clicks reach the scene from this device.
            return false;
        }

        @Override
        public float isButtonPressed(int button)
        {
            return 0;
        }

        @Override
        public float isButtonClicked(int button)
        {
            return 0;
        }

        @Override
        public boolean isButtonReleased(int button)
        {
            return false;
        }

        @Override
        public Point getPointer()
        {
            return new Point();
        }
    }

    @BeforeAll
    static void start() throws Exception
    {
        // Starts the editor as a user would; the loop below then waits for its start task rather
        // than assuming main has finished loading.
        SoldelioSkyxApp.main(new String[0]);
        Scene scene = Scene.current();
        // Swapped in before any test so all keyboard polling reads the Keyboard sets.
        scene.setInput(keyboard);
        app = ((UiScene) scene).getUi();
        // Polls up to 200 times at 50 ms, about ten seconds, before the assertion fails the whole
        // class.
        for (int i = 0; i < 200 && !app.isReady(); i++) Thread.sleep(50);
        assertTrue(app.isReady(), "the start task ends");
        module = app.getCurrentModule();
        // The world sits in a private field of the module's private scene controller, so it takes
        // two reflective reads.
        world = (WorldScene) field(field(module, "sceneController"), "world");
        // The tests hold this one widget and drive its tabs, buttons and view for the whole run.
        panel = (SoldelioSkyxEditorPanel) module.createWidget();
        // Lets two frames render so the world and panel have been updated before any test starts.
        frames(2);
    }

    @AfterAll
    static void stop()
    {
        // Destroys the application that main started, once after all tests.
        app.getApplication2().destroy();
    }

    static Object field(Object o, String name) throws ReflectiveOperationException
    {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, so
        // the field must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        // Needed because the fields read this way are private.
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs the action on the frame thread, where the UI's events come, and waits for it. */
    static void onFrame(Runnable action) throws InterruptedException
    {
        // Values that must be compared from the same frame, such as the sun and the light in the
        // first test, are read together inside one action.
        FrameThread.run(app, action);
    }

    /** Waits until n more frames have been rendered (each frame's clock tick differs from the last). */
    static void frames(int n) throws InterruptedException
    {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // write the tick back.
        long[] tick = new long[1];
        // Reads the starting tick on the frame thread; each later change of this value counts as
        // one rendered frame.
        onFrame(() -> tick[0] = app.getTimer().getTimePassedNanos());
        for (int i = 0; i < n; i++)
        {
            long last = tick[0];
            // Example: with n = 2 the loop waits for the tick to change from its start value, then
            // for it to change once more, so two new frames have passed.
            while (tick[0] == last)
            {
                // The short sleep between reads keeps the loop from flooding the frame thread with
                // actions.
                Thread.sleep(2);
                onFrame(() -> tick[0] = app.getTimer().getTimePassedNanos());
            }
        }
    }

    static void click(Widget widget) throws InterruptedException
    {
        // Fires the widget's action as if clicked, on the frame thread where UI events arrive.
        onFrame(() -> widget.performAction(new ActionEvent(widget)));
        // Two frames give the action's effects time to reach the world and the panel before the
        // caller asserts.
        frames(2);
    }

    /** Types into a numeric field's text, or into one component ("x", "y"...) of a vector field. */
    static void type(Panel in, String name, String component, Object value) throws InterruptedException
    {
        // Only sets the text and waits for no frame; some fields are read by the world each frame,
        // others only when Apply is clicked.
        onFrame(() -> ((TextField) in.findWidget(name).findWidget(component)).setText(String.valueOf(value)));
    }

    static void type(Panel in, String name, Object value) throws InterruptedException
    {
        // Numeric fields keep their text box under the child name value.
        type(in, name, "value", value);
    }

    static void check(Panel in, String name, boolean selected) throws InterruptedException
    {
        // The tests expect a check box that owns a sub-panel to show or hide it at once, without
        // Apply.
        onFrame(() -> ((CheckBox) in.findWidget(name)).setSelected(selected));
    }

    static void press(int keyCode) throws InterruptedException
    {
        // Sends a key-pressed event straight to the panel's view, bypassing the Keyboard, with the
        // key code cast to char as its character.
        onFrame(() -> panel.getView().fireKeyPressed(new KeyEvent(panel.getView(), KeyEvent.KEY_PRESSED, keyCode, (char) keyCode, false, false, false)));
        frames(2);
    }

    static <T> T find(Widget widget, Class<T> type)
    {
        // Depth-first: the widget itself first, then each child in order, returning the first
        // match or null when none is found.
        if (type.isInstance(widget)) return type.cast(widget);
        for (int i = 0; i < widget.getNumWidgets(); i++)
        {
            T found = find(widget.getWidget(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static Vec3 time()
    {
        // The tests read x as the hour, and the sun test sets y and z as the sunrise and sunset
        // hours.
        return world.getSkyController().getTime(new Vec3());
    }

    static void assertNear(Vec3 expected, float x, float y, float z)
    {
        // Compares all three components at once with a 0.001 tolerance so float rounding in the
        // sky code does not fail the check.
        assertArrayEquals(new float[]{expected.x, expected.y, expected.z}, new float[]{x, y, z}, 1e-3f);
    }

    static void assertNear(Vec3 expected, Vec3 actual)
    {
        assertNear(expected, actual.x, actual.y, actual.z);
    }

    static void assertNear(Vec3 expected, Vec3 actual, String message)
    {
        assertArrayEquals(new float[]{expected.x, expected.y, expected.z}, new float[]{actual.x, actual.y, actual.z}, 1e-3f, message);
    }

    static Vec3 gradient(String name, float at)
    {
        try
        {
            // Reads a private gradient of the world by field name and samples it at the given
            // height.
            return ((ColorGradient) field(world, name)).getColor(new Vec3(), at);
        } catch (ReflectiveOperationException e)
        {
            // Rethrown unchecked so the helper can be called inside a Runnable passed to onFrame,
            // which cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    // --- jobs

    @Test
    void theWorldIsBuiltAtStartAndEachFrameMovesSunLightAndWaterWithTheSkyTime() throws Exception
    {
        // Start must have read the pipeline file, and the water must use a projected grid with
        // Perlin noise, the setup the water tab test relies on too.
        assertNotNull(field(world.getPipeline(), "pipeline"), "the pipeline file is read");
        assertTrue(world.getWater().getModule() instanceof ProjectedGrid);
        assertTrue(world.getWater().getModule().getNoise() instanceof Perlin);

        // With a multiplier of 0 the sky clock would stand still and the time check below would
        // prove nothing.
        type(panel.getSkyx(), "timeMultiplier", 1);
        frames(1);
        float before = time().x;
        // Real time must pass between the two reads for the hour to move.
        Thread.sleep(300);
        frames(1);
        assertNotEquals(before, time().x, "sky time advances");

        onFrame(() -> {
            Vec3 sun = new Vec3();
            world.getSkyController().getSunDirection(sun);
            // Maps the sun's y from -1..1 to a gradient height in 0..1; for example a sun on the
            // horizon, y = 0, gives 0.5 and a sun overhead, y = 1, gives 1.
            float height = (sun.y + 1) / 2;
            // Light 0 is the light that follows the sun each frame.
            Light light = world.getLights().getLight(0);
            Vec4 direction = light.getPositionOrDirection();
            assertNear(sun, direction.x, direction.y, direction.z);
            // A w of 0 makes the position a direction, so the light shines from infinitely far
            // along the sun direction.
            assertEquals(0, direction.w, "a directional light");
            // The light's diffuse takes the cloud gradient and its specular the sun gradient, both
            // sampled at the same height.
            Vec3 clouds = gradient("cloudGradient", height), sunColor = gradient("sunGradient", height);
            assertNear(clouds, light.getDiffuse().r, light.getDiffuse().g, light.getDiffuse().b);
            assertNear(sunColor, light.getSpecular().r, light.getSpecular().g, light.getSpecular().b);
            // The water colour comes from the sky gradient, while the water's sun colour matches
            // the light's specular.
            assertNear(gradient("skyGradient", height), world.getWater().getWaterColor(new Vec3()));
            assertNear(sunColor, world.getWater().getSunColor(new Vec3()));
            com.ixledex.camera.View view = app.getSceneView().getView();
            // The water's sun position is the camera's look-at point pushed out along the sun
            // direction by the sky dome radius, so it lies on the dome.
            Vec3 onDome = view.modelview.getMatrix().getLookAtPosition(new Vec3()).addScale(sun, world.getSky().getSkydomeRadius(view));
            assertNear(onDome, world.getWater().getSunPosition(new Vec3()));
        });
    }

    @Test
    void spacePausesSkyTimeAndNumpadKeysRunItTenTimesFasterForwardOrBack() throws Exception
    {
        // Typed without Apply; two frames are enough for the sky to take it, which shows this
        // field is read each frame.
        type(panel.getSkyx(), "timeMultiplier", 0.5f);
        frames(2);
        assertEquals(0.5f, world.getSky().getTimeMultiplier(), 1e-6f, "the panel's multiplier drives the sky");

        // Holding the key the message calls numpad + runs time ten times faster: 0.5 times 10
        // gives 5.
        keyboard.held.add(107);
        frames(2);
        assertEquals(5f, world.getSky().getTimeMultiplier(), 1e-6f, "numpad + fast-forwards");
        keyboard.held.remove(107);
        // The first key is released first so only one is down; the key the message calls numpad -
        // gives 0.5 times -10, that is -5.
        keyboard.held.add(109);
        frames(2);
        assertEquals(-5f, world.getSky().getTimeMultiplier(), 1e-6f, "numpad - rewinds");
        // With neither key held the multiplier falls back to the panel's 0.5.
        keyboard.held.remove(109);
        frames(2);
        assertEquals(0.5f, world.getSky().getTimeMultiplier(), 1e-6f);

        // A click is consumed by a single poll, so each add toggles the pause once.
        keyboard.clicked.add(32);
        frames(2);
        float paused = time().x;
        // Had the sky kept running, 100 ms would have moved the hour.
        Thread.sleep(100);
        frames(2);
        assertEquals(paused, time().x, "paused");
        // The second click is polled during the sleep or the frames after it, resuming the clock
        // so the hour moves again.
        keyboard.clicked.add(32);
        Thread.sleep(100);
        frames(2);
        assertNotEquals(paused, time().x, "resumed");
    }

    @Test
    void keysOneToSixOnTheViewApplyTheAtmospherePresets() throws Exception
    {
        // VK_1 + 5 is the sixth digit key; the assertions show it selects Night, which sets the
        // hour to 21.5.
        press(KeyEvent.VK_1 + 5);
        assertEquals(21.5f, time().x, 0.01f, "Night");
        assertTrue(panel.getInfos().getText().contains("SkyX preset = Night"));
        // Numpad digits select presets too: the third gives Thunderstorm (1), which switches
        // lightning on.
        press(KeyEvent.VK_NUMPAD1 + 2);
        assertTrue(world.getSky().getVolCloudsManager().getVolClouds().getLightningManager().isEnabled(), "Thunderstorm (1)");
        assertTrue(panel.getInfos().getText().contains("SkyX preset = Thunderstorm (1)"));
        // After a preset the SkyX tab's fields show the new live values, here an hour of 12.23.
        assertEquals(12.23f, ((Vec3Field) panel.getSkyx().findWidget("time")).getVector().x, 1e-3f, "the SkyX tab is refilled");
    }

    @Test
    void theSkyxTabAppliesEveryFieldAsTheCustomPresetAndResetReadsTheLiveSkyBack() throws Exception
    {
        SkyxPanel skyx = panel.getSkyx();
        // Tab 1 is the SkyX tab; Apply and Reset act only on the tab shown.
        onFrame(() -> panel.getHydraxskyx().setTabSelected(1));
        // Fills every SkyX field so Apply can be checked field by field below.
        type(skyx, "time", "x", 10);
        type(skyx, "time", "y", 6);
        type(skyx, "time", "z", 19);
        type(skyx, "timeMultiplier", 0);
        type(skyx, "moonPhase", 0.5f);
        type(skyx, "innerRadius", 9.5f);
        type(skyx, "outerRadius", 10.5f);
        type(skyx, "heightPosition", 0.02f);
        type(skyx, "rayleighMultiplier", 0.003f);
        type(skyx, "mieMultiplier", 0.0008f);
        type(skyx, "sunIntensity", 25);
        type(skyx, "waveLength", "x", 0.6f);
        type(skyx, "g", -0.98f);
        type(skyx, "exposure", 2);
        type(skyx, "numSamples", 5);
        // Turning the cloud layer off and volumetric clouds on lets the test see a layer removed
        // and a cloud volume created.
        check(skyx, "cloudLayer", false);
        check(skyx, "volCloud", true);
        type(skyx, "windSpeed", 250);
        check(skyx, "autoUpdate", false);
        // Entered in degrees; the sky keeps radians, so 90 must come back as π/2.
        type(skyx, "windDir", 90);
        type(skyx, "lightResponse", "w", 0.3f);
        type(skyx, "ambientFactors", "x", 0.5f);
        type(skyx, "weather", "y", 0.7f);
        check(skyx, "lightnings", true);
        type(skyx, "lightningsAT", 1.25f);
        // The colour field is set as a whole rather than typed component by component.
        onFrame(() -> ((Color3Field) skyx.findWidget("lightningsColor")).setColor(new Color3(0.9f, 0.8f, 0.7f)));
        type(skyx, "lightningsTM", 3);
        // Apply sends all fields as one custom preset, which the information line then names.
        click(panel.getApply());

        SkyX sky = world.getSky();
        assertNear(new Vec3(10, 6, 19), time());
        assertEquals(0, sky.getTimeMultiplier());
        assertEquals(0.5f, world.getSkyController().getMoonPhase());
        AtmosphereManager.Options atmosphere = sky.getAtmosphereManager().getOptions();
        // The expected values follow the options' fields in order: the two radii, height, Rayleigh
        // and Mie multipliers, sun intensity, the x wavelength, g, exposure and the sample count.
        assertArrayEquals(new float[]{9.5f, 10.5f, 0.02f, 0.003f, 0.0008f, 25, 0.6f, -0.98f, 2, 5},
                new float[]{atmosphere.innerRadius, atmosphere.outerRadius, atmosphere.heightPosition, atmosphere.rayleighMultiplier,
                        atmosphere.mieMultiplier, atmosphere.sunIntensity, atmosphere.waveLength.x, atmosphere.g, atmosphere.exposure,
                        atmosphere.numberOfSamples}, 1e-6f);
        // An unchecked cloud layer box leaves no layers.
        assertTrue(sky.getCloudsManager().getCloudLayers().isEmpty());
        assertTrue(sky.getVolCloudsManager().isCreated());
        assertEquals(250, sky.getVolCloudsManager().getWindSpeed());
        assertFalse(sky.getVolCloudsManager().isAutoUpdate());
        VolClouds clouds = sky.getVolCloudsManager().getVolClouds();
        assertEquals(Math.PI / 2, clouds.getWindDirection(), 1e-5, "degrees in the panel, radians in the sky");
        assertEquals(0.3f, clouds.getLightResponse(new Vec4()).w, 1e-6f);
        assertEquals(0.5f, clouds.getAmbientFactors(new Vec4()).x, 1e-6f);
        assertEquals(0.7f, clouds.getWeather(new Vec2()).y, 1e-6f);
        assertTrue(clouds.getLightningManager().isEnabled());
        assertEquals(1.25f, clouds.getLightningManager().getAverageLightningApparitionTime());
        assertNear(new Vec3(0.9f, 0.8f, 0.7f), clouds.getLightningManager().getLightningColor(new Vec3()));
        assertEquals(3, clouds.getLightningManager().getLightningTimeMultiplier());
        assertTrue(panel.getInfos().getText().contains("SkyX preset = custom"));

        // Changed on screen but not applied, so Reset must bring back the applied values from the
        // live sky.
        type(skyx, "innerRadius", 1);
        type(skyx, "windDir", 10);
        check(skyx, "volCloud", false);
        click(panel.getReset());
        // 9.5 and 90 are the applied values, the wind read back in degrees again.
        assertEquals(9.5f, ((NumericField) skyx.findWidget("innerRadius")).getNumeric(), 1e-6f);
        assertEquals(90, ((NumericField) skyx.findWidget("windDir")).getNumeric(), 1e-4f);
        assertTrue(((CheckBox) skyx.findWidget("volCloud")).isSelected());
        // Re-selecting the check box on Reset also re-enables the volumetric cloud sub-panel.
        assertTrue(skyx.findWidget("volCloudPanel").isEnabled(), "the sub-panel follows its check box");
    }

    @Test
    void theSoldelioTabAppliesEveryFieldToTheWaterAndResetReadsItBack() throws Exception
    {
        SoldelioPanel water = panel.getSoldelio();
        // Tab 0 is the water tab.
        onFrame(() -> panel.getHydraxskyx().setTabSelected(0));
        // With a projected grid and Perlin noise, only their panels are visible and the FFT panel
        // stays hidden.
        assertTrue(water.findWidget("projectedGrid").isVisible());
        assertTrue(water.findWidget("perlin").isVisible());
        assertFalse(water.findWidget("fft").isVisible());
        assertEquals("Perlin", ((Label) water.findWidget("noiseType")).getText());

        type(water, "fullReflectionDistance", 1000);
        type(water, "globalTransparency", 0.2f);
        type(water, "normalDistorsion", 0.05f);
        type(water, "underwaterThreshold", 0.5f);
        type(water, "planeError", 4);
        type(water, "pgComplexity", 128);
        type(water, "pgElevation", 40);
        check(water, "pgSmooth", true);
        type(water, "pgStrength", 20);
        check(water, "pgChoppyWaves", false);
        type(water, "pgChoppyStrength", 2);
        type(water, "pOctaves", 6);
        type(water, "pScale", 0.1f);
        type(water, "pFallOff", 0.4f);
        type(water, "pAnimSpeed", 1.2f);
        type(water, "pTimeMultiplier", 1.1f);
        // Checks all eight component boxes.
        for (String component : new String[]{"sunEnabled", "foamEnabled", "depthEnabled", "smoothEnabled", "causticsEnabled",
                "underwaterEnabled", "underwaterReflectionEnabled", "godraysEnabled"})
            check(water, component, true);
        // Already visible before Apply: a component's panel follows its box at once.
        assertTrue(water.findWidget("caustics").isVisible(), "a component's panel shows with its check box");
        type(water, "sunStrength", 2);
        type(water, "sunArea", 120);
        type(water, "foamMaxDistance", 5000);
        type(water, "foamScale", 0.01f);
        type(water, "foamStart", 0.1f);
        type(water, "foamTransparency", 0.9f);
        type(water, "depthDepthLimit", 80);
        type(water, "depthDistLimit", 0.6f);
        type(water, "smoothPower", 6);
        type(water, "causticsScale", 100);
        type(water, "causticsPower", 9);
        type(water, "causticsEnd", 0.7f);
        type(water, "godraysExposure", "z", 2);
        type(water, "godraysIntensity", 0.02f);
        click(panel.getApply());

        SoldeLio soldelio = world.getWater();
        // All eight boxes checked gives 255, the value with its eight low bits set.
        assertEquals(255, soldelio.getComponents().bits, "every component");
        // Expected in getter order; the underwaterThreshold field reads back as the camera switch
        // delta and planeError as the planes error.
        assertArrayEquals(new float[]{1000, 0.2f, 0.05f, 0.5f, 4, 2, 120, 5000, 0.01f, 0.1f, 0.9f, 80, 0.6f, 6, 100, 9, 0.7f, 2, 0.02f},
                new float[]{soldelio.getFullReflectionDistance(), soldelio.getGlobalTransparency(), soldelio.getNormalDistortion(),
                        soldelio.getUnderwaterCameraSwitchDelta(), soldelio.getPlanesError(), soldelio.getSunStrength(), soldelio.getSunArea(),
                        soldelio.getFoamMaxDistance(), soldelio.getFoamScale(), soldelio.getFoamStart(), soldelio.getFoamTransparency(),
                        soldelio.getDepthLimit(), soldelio.getDistLimit(), soldelio.getSmoothPower(), soldelio.getCausticsScale(),
                        soldelio.getCausticsPower(), soldelio.getCausticsEnd(), soldelio.getGodRaysExposure(new Vec3()).z,
                        soldelio.getGodRaysIntensity()}, 1e-6f);
        // Grid and noise options live on the water's module and on its noise, not on the water
        // itself.
        ProjectedGrid.Options grid = ((ProjectedGrid) soldelio.getModule()).getOptions();
        assertEquals(128, grid.complexity);
        assertArrayEquals(new float[]{40, 20, 2}, new float[]{grid.elevation, grid.strength, grid.choppyStrength});
        assertTrue(grid.smooth);
        assertFalse(grid.choppyWaves);
        Perlin.Options perlin = ((Perlin) soldelio.getModule().getNoise()).getOptions();
        assertEquals(6, perlin.octaves);
        assertArrayEquals(new float[]{0.1f, 0.4f, 1.2f, 1.1f}, new float[]{perlin.scale, perlin.fallOff, perlin.animSpeed, perlin.timeMultiplier}, 1e-6f);
        // With underwater enabled the water has an underwater material.
        assertNotNull(soldelio.uniforms.getMaterial(SoldeLioMaterialManager.MaterialType.MAT_UNDERWATER), "the materials follow the components");

        // Unapplied edits; Reset must restore the applied 120, the applied 6 and the foam box, and
        // the foam panel reappears with the box.
        type(water, "sunArea", 1);
        type(water, "pOctaves", 1);
        check(water, "foamEnabled", false);
        assertFalse(water.findWidget("foam").isVisible());
        click(panel.getReset());
        assertEquals(120, ((NumericField) water.findWidget("sunArea")).getNumeric());
        assertEquals(6, ((NumericIntField) water.findWidget("pOctaves")).getNumeric());
        // The integer field shows 6, not 6.0.
        assertEquals("6", ((TextField) water.findWidget("pOctaves").findWidget("value")).getText(), "an integer field shows no decimals");
        assertTrue(((CheckBox) water.findWidget("foamEnabled")).isSelected());
        assertTrue(water.findWidget("foam").isVisible());
    }

    @Test
    void thePanelShowsAndHidesItsSettingsTheInformationLineAndTheAboutBox() throws Exception
    {
        // The settings start hidden, and each click of the show/hide button toggles them.
        assertFalse(panel.getSettings().isVisible(), "hidden at start");
        click(panel.getShowHide());
        assertTrue(panel.getSettings().isVisible());
        click(panel.getShowHide());
        assertFalse(panel.getSettings().isVisible());

        // Waits more than a second of real time plus a frame before reading the information text.
        Thread.sleep(1100);
        frames(1);
        String[] lines = panel.getInfos().getText().split("\n");
        // Three lines: a two-digit time with the +/- hint, the preset name with the 1-6 hint, and
        // a frame rate that is a positive integer with no leading zero.
        assertTrue(lines[0].matches("Time = \\d\\d:\\d\\d \\[\\+/-\\]"), lines[0]);
        assertTrue(lines[1].matches("SkyX preset = .+ \\[1-6\\]"), lines[1]);
        assertTrue(lines[2].matches("Fps = [1-9]\\d*"), lines[2]);

        // Builds the module's menu and keeps the last top-level item that is a Menu whose text
        // contains about in any letter case.
        Menu menu = module.createMenu();
        Widget about = null;
        for (int i = 0; i < menu.getNumItems(); i++)
            if (menu.getItem(i) instanceof Menu item && item.getText() != null && item.getText().toLowerCase().contains("about")) about = item;
        assertNotNull(about, "the about entry of the module's menu");
        click(about);
        AboutPanel box = null;
        // Takes the first About panel found inside any open dialog.
        for (Widget dialog : app.getUi().getDialogs())
            if (box == null) box = find(dialog, AboutPanel.class);
        assertNotNull(box, "the about box is open");
        assertEquals("SoldeLio/SkyX Editor\n\nSoldeLio/SkyX by www.studio.example (Jane Doe)", ((Label) box.findWidget("aboutdiag-labelheader")).getText());
        assertEquals("http://vendor.example", ((Label) box.findWidget("aboutdiag-buttonurl")).getText());
        // Closing every dialog keeps the About box from staying open for later tests.
        onFrame(() -> app.getUi().closeAllDialogs());
    }

    // --- rules the jobs rest on

    @Test
    void aPresetAddsOneCloudLayerAtMostDestroysVolumetricCloudsItLacksAndSwitchesLightningOff() throws Exception
    {
        // VK_1 + 4 selects Desert; pressing it twice checks that a preset does not stack cloud
        // layers.
        press(KeyEvent.VK_1 + 4);
        press(KeyEvent.VK_1 + 4);
        SkyX sky = world.getSky();
        assertEquals(1, sky.getCloudsManager().getCloudLayers().size(), "Desert twice: one layer");
        assertFalse(sky.getVolCloudsManager().isCreated());
        assertEquals(-0.8f, world.getSkyController().getMoonPhase());
        // 0.0072 lands in rayleighMultiplier only if the preset passes its values in the options'
        // constructor order.
        assertEquals(0.0072f, sky.getAtmosphereManager().getOptions().rayleighMultiplier, "the options in their constructor order");

        // Thunderstorm (2) brings no cloud layer but does bring volumetric clouds, so the layer
        // goes and the cloud volume is created.
        press(KeyEvent.VK_1 + 3);
        assertTrue(sky.getCloudsManager().getCloudLayers().isEmpty(), "Thunderstorm (2) removes the layer");
        assertTrue(sky.getVolCloudsManager().isCreated());
        // The cloud volume takes the sky dome radius of the current view.
        assertEquals(sky.getSkydomeRadius(app.getSceneView().getView()), sky.getVolCloudsManager().getRadius());
        assertNear(new Vec3(0.95f, 1, 1), sky.getVolCloudsManager().getVolClouds().getLightningManager().getLightningColor(new Vec3()));

        // Sunset lacks lightning: applying it switches lightning off but keeps the last lightning
        // colour.
        press(KeyEvent.VK_1);
        VolClouds clouds = sky.getVolCloudsManager().getVolClouds();
        assertFalse(clouds.getLightningManager().isEnabled(), "Sunset has no lightning");
        assertNear(new Vec3(0.95f, 1, 1), clouds.getLightningManager().getLightningColor(new Vec3()), "the colour stays");
        // The preset's wind of 270 degrees is stored in radians.
        assertEquals(Math.toRadians(270), clouds.getWindDirection(), 1e-5);
        assertEquals(-0.08f, sky.getTimeMultiplier(), 1e-6f, "the preset's multiplier reaches the panel and the sky");
    }

    @Test
    void theSunFollowsTheTimeBetweenSunriseAndSunset() throws Exception
    {
        SkyxPanel skyx = panel.getSkyx();
        onFrame(() -> panel.getHydraxskyx().setTabSelected(1));
        // Stops the clock and fixes sunrise at 6 h and sunset at 18 h, so the sun height depends
        // only on the hour.
        type(skyx, "timeMultiplier", 0);
        type(skyx, "time", "y", 6);
        type(skyx, "time", "z", 18);
        // Pairs of hour and expected sun height: 6 and 18 on the horizon at 0, noon at the top at
        // 1, midnight at the bottom at -1, and 9 h, a quarter of the way through the 12-hour day,
        // at sin 45°, about 0.7071.
        float[][] expected = {{12, 1}, {6, 0}, {18, 0}, {9, (float) Math.sin(Math.PI / 4)}, {0, -1}};
        for (float[] hourAndHeight : expected)
        {
            type(skyx, "time", "x", hourAndHeight[0]);
            click(panel.getApply());
            Vec4 light = world.getLights().getLight(0).getPositionOrDirection();
            assertEquals(hourAndHeight[1], light.y, 1e-4f, "sun height at " + hourAndHeight[0] + " h");
            // The information line shows the applied hour zero-padded, for example Time = 09:00.
            assertTrue(panel.getInfos().getText().startsWith(String.format("Time = %02d:00", (int) hourAndHeight[0])));
        }
        type(skyx, "time", "x", 6);
        click(panel.getApply());
        // The sun's z at sunrise must be the negative of its z at sunset.
        float east = world.getLights().getLight(0).getPositionOrDirection().z;
        type(skyx, "time", "x", 18);
        click(panel.getApply());
        assertEquals(-east, world.getLights().getLight(0).getPositionOrDirection().z, 1e-4f, "it rises and sets on opposite sides");
    }

    @Test
    void aColorGradientMixesTheTwoFramesAroundAHeightAndGivesBlackWhenMalformed()
    {
        ColorGradient gradient = new ColorGradient();
        // Frames are added out of height order (1, 0, 0.5), which must not change the result.
        gradient.addColorFrame(new ColorGradient.ColorFrame(new Vec3(1, 1, 1), 1));
        gradient.addColorFrame(new ColorGradient.ColorFrame(new Vec3(0, 0, 1), 0));
        gradient.addColorFrame(new ColorGradient.ColorFrame(new Vec3(1, 0, 0), 0.5f));
        // 0.75 lies halfway between red at 0.5 and white at 1, giving (1, 0.5, 0.5); 0.25 lies
        // halfway between blue at 0 and red at 0.5, giving (0.5, 0, 0.5).
        assertNear(new Vec3(1, 0.5f, 0.5f), gradient.getColor(new Vec3(), 0.75f));
        assertNear(new Vec3(0.5f, 0, 0.5f), gradient.getColor(new Vec3(), 0.25f));
        assertNear(new Vec3(1, 0, 0), gradient.getColor(new Vec3(), 0.5f), "a height on a frame gives its colour");
        assertNear(new Vec3(1, 1, 1), gradient.getColor(new Vec3(), 1), "the top frame");

        // A gradient with no frame at 1, or with two frames at 0, counts as malformed.
        ColorGradient noTop = new ColorGradient();
        noTop.addColorFrame(new ColorGradient.ColorFrame(new Vec3(1, 1, 1), 0));
        noTop.addColorFrame(new ColorGradient.ColorFrame(new Vec3(1, 1, 1), 0.5f));
        // The out vector is passed in as white, so a black result shows the method wrote zeros
        // rather than leaving it untouched.
        assertNear(new Vec3(), noTop.getColor(new Vec3(1, 1, 1), 0.25f));
        ColorGradient twoBottoms = new ColorGradient();
        twoBottoms.addColorFrame(new ColorGradient.ColorFrame(new Vec3(1, 1, 1), 0));
        twoBottoms.addColorFrame(new ColorGradient.ColorFrame(new Vec3(1, 1, 1), 0));
        twoBottoms.addColorFrame(new ColorGradient.ColorFrame(new Vec3(1, 1, 1), 1));
        assertNear(new Vec3(), twoBottoms.getColor(new Vec3(1, 1, 1), 0.25f));
    }

    @Test
    void applyAndResetActOnTheShownTabOnly() throws Exception
    {
        // With the SkyX tab shown, Apply must change the sky but not the water.
        onFrame(() -> panel.getHydraxskyx().setTabSelected(1));
        frames(1);
        float transparency = world.getWater().getGlobalTransparency();
        // Edits both tabs so the test can tell which one Apply and Reset touch.
        type(panel.getSoldelio(), "globalTransparency", transparency + 0.25f);
        type(panel.getSkyx(), "exposure", 7);
        click(panel.getApply());
        assertEquals(transparency, world.getWater().getGlobalTransparency(), "the water keeps its value");
        assertEquals(7, world.getSky().getAtmosphereManager().getOptions().exposure);
        // Applying the sky preset refills both tabs from the live world, so the water field loses
        // its unapplied edit.
        assertEquals(transparency, ((NumericField) panel.getSoldelio().findWidget("globalTransparency")).getNumeric(), 1e-6f,
                "a preset applied refills both tabs");

        type(panel.getSoldelio(), "globalTransparency", transparency + 0.25f);
        type(panel.getSkyx(), "exposure", 1);
        // Reset on the SkyX tab restores only the sky's exposure, 7, and keeps the water field's
        // edit.
        click(panel.getReset());
        assertEquals(7, ((NumericField) panel.getSkyx().findWidget("exposure")).getNumeric());
        assertEquals(transparency + 0.25f, ((NumericField) panel.getSoldelio().findWidget("globalTransparency")).getNumeric(), 1e-6f,
                "reset leaves the other tab");
        onFrame(() -> panel.getHydraxskyx().setTabSelected(0));
        // Once the water tab is shown, Reset restores its field from the water.
        click(panel.getReset());
        assertEquals(transparency, ((NumericField) panel.getSoldelio().findWidget("globalTransparency")).getNumeric(), 1e-6f);
    }

    @Test
    void theCausticsComponentBuildsOneTextureOfThirtyTwo128PixelFrames() throws Exception
    {
        onFrame(() -> panel.getHydraxskyx().setTabSelected(0));
        // Caustics are switched on together with depth before Apply.
        check(panel.getSoldelio(), "causticsEnabled", true);
        check(panel.getSoldelio(), "depthEnabled", true);
        click(panel.getApply());
        // The caustics texture is looked up by its asset name.
        Texture caustics = world.getAssets().textures.get("/soldelio/textures/@Caustics");
        com.ixledex.texture.ITexture[] layers = null;
        // Polls up to 100 times at 50 ms, about five seconds, for the software layers read on a
        // worker.
        for (int i = 0; i < 100 && (layers = world.getAssets().textures.getTextureSw(caustics)) == null; i++) Thread.sleep(50);
        assertNotNull(layers, "the frames are read on the worker");
        // A single layer holding 32 frames of 128 by 128 pixels as its depth.
        assertArrayEquals(new int[]{128, 128, 32}, new int[]{layers[0].getWidth(), layers[0].getHeight(), layers[0].getDepth()});
    }
}
