/*
 * Exercises the world editor's level and game-object features end to end against a single editor
 * started once for the class with the Weather component loaded as a plugin. The first test works
 * in the start project; the others each open a new project folder under the shared temporary root.
 * Each drives the UI as a user would, through popup entries, tree menus, name boxes and
 * confirmations, and reaches private widgets by field name through get. Most end with reopen to
 * check what was saved. The static helpers at the end wrap these recurring steps, and make widget
 * changes inside onFrame.
 */
package ixledex.editor;

import app.AssetRepository;
import app.FrameThread;
import app.ProjectPanels;
import app.ScreenStack;
import com.ixledex.io.event.MouseEvent;
import ixledex.editor.ui.screen.asset.browser.AssetBrowserController;
import ixledex.editor.ui.screen.asset.browser.PreviewItemPanel;
import app.ComponentDescriptor;
import com.ixledex.gamekit.component.CharacterControllerComponent;
import com.ixledex.gamekit.component.CollisionShapeComponent;
import com.ixledex.gamekit.component.IComponent;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import ixledex.editor.gl.level.component.ComponentPanel;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import java.util.LinkedHashSet;
import java.util.Set;
import app.ModelAsset2;
import app.ModelLoadTask;
import app.SceneGraph;
import app.SceneNode;
import app.Strings;
import com.ixledex.io.Stream;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.math.Point;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.util.Array;
import com.ixledex.scene.SceneView;
import ixledex.tool.plugin.ui.widget.Panel3D;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.TreeWidget;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Tree;
import com.ixledex.util.Trees;
import ixledex.editor.gl.level.LevelTree;
import ixledex.editor.gl.level.LevelsPanel;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.gl.level.gameobject.NewGameObjectPanel;
import ixledex.editor.ui.screen.editor.InspectorPanel;
import ixledex.editor.ui.screen.asset.NewAssetPanel;
import ixledex.editor.ui.screen.asset.NewAssetPanel2;
import ixledex.editor.gl.level.popup.LevelsPopup;
import ixledex.tool.ui.widget.NameWidget;
import com.ixledex.gamekit.annotation.SerializableField;
import com.ixledex.gamekit.component.ScriptComponent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static ixledex.editor.EditorDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The world editor's level and game-object jobs, reached from the started editor with a project open
 * through the levels panel, its popups and the game-object panels, and kept over save and reopen.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LevelsTest
{
    /**
     * Static, so one temporary directory serves the whole class; each project is a named subfolder
     * of it.
     */
    @TempDir
    static Path root;

    /** A component given with -plugin=, with an enum field. */
    public static final class Weather extends ScriptComponent
    {
        /**
         * clear is both the field's default and the first constant, so the first test can switch
         * to cloudy and back to it.
         */
        public enum Sky { clear, cloudy }

        /**
         * The editor shows this field in the component panel, where the first test finds a combo
         * box of the enum constants in its row.
         */
        @SerializableField("Sky")
        public Sky sky = Sky.clear;
    }

    @BeforeAll
    static void startEditor() throws Exception
    {
        // The plugin option passes Weather's class name so the component can be offered in the add
        // menu of the start project.
        start("-project=" + Files.createDirectories(root.resolve("start")), "-plugin=" + Weather.class.getName());
        // Waits until the start project's world is ready and Save is enabled, because the first
        // test adds its level to that project without opening another.
        until(() -> editor.getActiveWorld() != null && editor.getActiveWorld().isReady() && menu().getSave().isEnabled(), "the project opens");
    }

    /** First, in the project opened at the start: the only one its -plugin= classes are registered in. */
    @Test
    @Order(1)
    void anEnumFieldIsChangedAndChangedBackToItsFirstValue() throws Exception
    {
        // With OrderAnnotation this runs before the tests without @Order, which switch to other
        // projects.
        LevelTree tree = addLevel();
        SceneGraph level = editor.getLevel().getLevel();
        treeMenu(tree, EditorText.gameObjects, Strings.add);
        draft("sky");
        SceneNode node = eventually(() -> found(level, "/sky"), "sky is added");
        select(tree, node);
        GameObjectEditor inspector = find(editor.createWidget(), InspectorPanel.class).getGameObjectEditor();
        addComponent(inspector, node, Weather.class);
        @SuppressWarnings("unchecked")
        ComboBox<Weather.Sky> sky = find(field(inspector, Weather.class, "sky", "widget"), ComboBox.class);
        ComponentDescriptor weather = node.findDescriptorByType(Weather.class);
        // cloudy first, then clear, so the second pass sets the field back to its first constant.
        for (Weather.Sky chosen : new Weather.Sky[] {Weather.Sky.cloudy, Weather.Sky.clear})
        {
            // The selection is made between setValueAdjusting(true) and setValueAdjusting(false)
            // inside onFrame; the asserts right after rely on the change having reached the
            // descriptor by the time onFrame returns.
            onFrame(() -> { sky.setValueAdjusting(true); sky.setSelectedElement(chosen); sky.setValueAdjusting(false); });
            // Both the descriptor's stored property and the live component's field must hold the
            // chosen constant.
            assertEquals(chosen, weather.getProperty("sky"));
            assertEquals(chosen, ((Weather) node.getComponent(weather)).sky);
        }
    }

    @AfterAll
    static void stopEditor() throws Exception
    {
        stop();
    }

    @Test
    void levelsAreAddedSelectedRenamedAndRemovedAndKeptOverSaveAndReopen() throws Exception
    {
        // A fresh project, so the level count starts at zero.
        openNew(root.resolve("levels"));
        LevelsPanel panel = find(editor.createWidget(), LevelsPanel.class);
        LevelsPopup popup = (LevelsPopup) get(panel, "levelsMenu");
        NameWidget name = (NameWidget) get(panel, "levelNameWidget");
        @SuppressWarnings("unchecked")
        ComboBox<SceneGraph> levels = (ComboBox<SceneGraph>) get(panel, "levelSelector");

        // Entry 0 of the levels popup adds a level; entry 1 removes the level being shown.
        click(popup.getWidgets().get(0));
        until(() -> editor.getEntries().length == 1 && editor.getLevel() != null, "a level is added and shown");
        rename(name, "first");
        click(popup.getWidgets().get(0));
        // A newly added level is shown at once and is named default_name until renamed.
        until(() -> editor.getEntries().length == 2 && editor.getLevel().getLevel().getName().equals("default_name"), "a second level is added and shown");
        rename(name, "second");
        click(popup.getWidgets().get(0));
        until(() -> editor.getEntries().length == 3, "a third level is added");
        // The selector combo lists all three levels.
        assertEquals(3, levels.getNumElements());

        // The shown level is removed after the confirmation.
        click(popup.getWidgets().get(1));
        // The confirmation text is removeConfirmX formatted with the shown level's name,
        // default_name here, and is answered yes.
        answer(Strings.removeConfirmX.format(new Object[] {"default_name"}), "yes");
        until(() -> editor.getEntries().length == 2 && editor.getLevel() != null, "the level is removed");

        // Select "first" in the combo as the user does.
        SceneGraph first = Arrays.stream(editor.getEntries()).filter(l -> l.getName().equals("first")).findFirst().get();
        // Choosing "first" in the combo between the setValueAdjusting calls must make it the
        // editor's shown level.
        onFrame(() -> {
            levels.setValueAdjusting(true);
            levels.setSelectedElement(first);
            levels.setValueAdjusting(false);
        });
        assertSame(first, editor.getLevel().getLevel());

        // After reopen the two remaining levels are read back by name; sorting makes the check
        // independent of their stored order.
        reopen();
        assertEquals("[first, second]", Arrays.toString(Arrays.stream(editor.getEntries()).map(SceneGraph::getName).sorted().toArray()));
    }

    @Test
    void gameObjectsAreAddedGivenChildrenDuplicatedRenamedAndDeletedInALevelAndKept() throws Exception
    {
        // newLevel opens its own project folder and adds one level to it.
        LevelTree tree = newLevel("objects");
        treeMenu(tree, EditorText.gameObjects, Strings.add);
        draft("house");
        SceneGraph level = editor.getLevel().getLevel();
        SceneNode house = eventually(() -> found(level, "/house"), "the game object is added");
        // The add entry on a node's menu makes a child of that node, so the new object's path is
        // /house/door.
        treeMenu(tree, house, Strings.add);
        draft("door");
        SceneNode door = eventually(() -> found(level, "/house/door"), "the child is added");
        assertSame(house, door.getParentNode());

        // Duplicating asks for the copy's name; the copy goes at the top level as /barn with its
        // own door child.
        treeMenu(tree, house, Strings.duplicate);
        draft("barn");
        SceneNode barn = eventually(() -> found(level, "/barn"), "the duplicate is added");
        // getName4 gives the full path, so /barn/door shows the child was copied under the
        // duplicate.
        assertEquals("/barn/door", barn.getChildArray()[0].getName4(), "the children are copied");
        // Counts, on the frame, the tree nodes that hold barn, so a duplicate listed twice would
        // fail.
        assertEquals(1, onFrame(() -> Trees.list(root(tree)).stream().filter(n -> n.get() == barn).count()), "the duplicate is shown once");

        // Renamed in the game-object editor that shows the object selected in the tree.
        select(tree, barn);
        GameObjectEditor inspector = find(editor.createWidget(), InspectorPanel.class).getGameObjectEditor();
        // The inspector follows the tree selection later, so its private gameObject field is
        // polled; a reflection failure counts as not yet.
        until(() -> { try { return get(inspector, "gameObject") == barn; } catch (Exception e) { return false; } }, "the editor shows the duplicate");
        NameWidget name = (NameWidget) get(inspector, "nameWidget");
        // Typing into the name widget's popup field and clicking apply renames barn; its child's
        // path follows as /shed/door.
        type((TextField) get(name, "popupNameField"), "shed");
        click((Widget) get(name, "applyLabel"));
        until(() -> found(level, "/shed/door") != null, "the object is renamed");

        // Deleting asks for a confirmation listing the object and its children.
        treeMenu(tree, house, Strings.delete);
        // Deleting asks for the removeGameObject confirmation; after yes both house and its door
        // are gone.
        answer(EditorText.removeGameObject, "yes");
        until(() -> found(level, "/house") == null && found(level, "/house/door") == null, "the object and its child are deleted");

        Project reopened = reopen();
        // The level is the scene that has nodes among the reopened project's scenes; the deletion
        // and the rename must both be kept.
        SceneGraph kept = Arrays.stream(reopened.getAssetRepository().getScenes()).filter(g -> g.getNodeCount() > 0).findFirst().get();
        assertNull(kept.findByName("/house"));
        assertNotNull(kept.findByName("/shed/door"));
    }

    @Test
    void editParentOffersNoNodeOfTheObjectsOwnSubtreeAndMovesItUnderTheChosenOne() throws Exception
    {
        LevelTree tree = newLevel("parents");
        SceneGraph level = editor.getLevel().getLevel();
        treeMenu(tree, EditorText.gameObjects, Strings.add);
        draft("house");
        treeMenu(tree, EditorText.gameObjects, Strings.add);
        draft("barn");
        SceneNode barn = eventually(() -> found(level, "/barn"), "barn is added");
        treeMenu(tree, barn, Strings.add);
        draft("loft");
        SceneNode house = level.findByName("/house");

        // Edit parent opens a box whose picker tree lists the possible parents.
        treeMenu(tree, barn, EditorText.editParent);
        LevelTree picker = pickParent(house);
        // node gives null for barn and for its child loft in the picker, so neither can be chosen
        // as barn's parent.
        assertNull(node(picker, barn), "barn cannot be its own parent");
        assertNull(node(picker, level.findByName("/barn/loft")), "nor a child of itself");
        // Confirming both boxes moves barn with loft under house, so loft's path becomes
        // /house/barn/loft.
        until(() -> barn.getParentNode() == house && found(level, "/house/barn/loft") != null, "barn moves under house");
    }

    @Test
    void bankGameObjectsAreCreatedGivenSubObjectsAndDeletedAndKept() throws Exception
    {
        openNew(root.resolve("bank"));
        TreeWidget<Object> assets = assetsTree();
        // The game-objects node of the assets tree is the bank; its add entry opens the name box,
        // given a leading slash here, while findNode looks the object up without it.
        treeMenu(assets, EditorText.nodeGameObjects.getText(), Strings.add);
        named("/crate");
        AssetRepository repository = editor.getActiveWorld().getAssetRepository();
        SceneNode crate = eventually(() -> repository.findNode("crate"), "the game object is in the bank");
        treeMenu(assets, EditorText.nodeGameObjects.getText(), Strings.add);
        named("/barrel");
        SceneNode barrel = eventually(() -> repository.findNode("barrel"), "a second game object is in the bank");

        // addChild opens the new-asset box for a sub-object name, given without a slash.
        treeMenu(assets, crate, EditorText.addChild);
        named("lid");
        until(() -> crate.getChildArray().length == 1 && crate.getChildArray()[0].getName2().equals("lid"), "the sub-object is added");
        SceneNode lid = crate.getChildArray()[0];
        treeMenu(assets, crate, EditorText.addChild);
        named("hinge");
        // Waits for a second child and returns it; the first is lid.
        SceneNode hinge = eventually(() -> crate.getChildArray().length == 2 ? crate.getChildArray()[1] : null, "a second sub-object is added");
        // Moving hinge under lid uses the same edit-parent box and picker as level objects.
        treeMenu(assets, hinge, EditorText.editParent);
        pickParent(lid);
        until(() -> hinge.getParentNode() == lid, "the sub-object moves under the other");

        treeMenu(assets, barrel, Strings.delete);
        answer(EditorText.removeGameObject, "yes");
        until(() -> repository.findNode("barrel") == null, "the game object is deleted");

        AssetRepository kept = reopen().getAssetRepository();
        assertNull(kept.findNode("barrel"));
        // After reopen barrel is gone and the chain crate, lid, hinge is kept, checked through the
        // grandchild's full path.
        assertEquals("/crate/lid/hinge", kept.findNode("crate").getChildArray()[0].getChildArray()[0].getName4());
    }

    @Test
    void bankObjectsAndModelsArePlacedAndConvertedInALevel() throws Exception
    {
        LevelTree tree = newLevel("placing");
        SceneGraph level = editor.getLevel().getLevel();
        AssetRepository repository = editor.getActiveWorld().getAssetRepository();
        TreeWidget<Object> assets = assetsTree();
        treeMenu(assets, EditorText.nodeGameObjects.getText(), Strings.add);
        named("/crate");
        SceneNode crate = eventually(() -> repository.findNode("crate"), "the game object is in the bank");
        // Instantiating a bank object in the level makes a node whose prototype is that bank
        // object.
        treeMenu(assets, crate, EditorText.instanciate);
        draft("crate1");
        SceneNode placed = eventually(() -> found(level, "/crate1"), "the bank object is placed");
        assertSame(crate, placed.getPrototype());
        // A sub-object added to the bank object, shown again, reaches the placed one.
        select(assets, EditorText.nodeGameObjects.getText());
        treeMenu(assets, crate, EditorText.addChild);
        named("lid");
        eventually(() -> found(level, "/crate1/lid"), "the placed object gets the sub-object");

        // The model is imported straight through the repository, and the load task is polled until
        // finished before its asset is read.
        ModelReaderSettings settings = new ModelReaderSettings();
        settings.stream = new Stream(Files.writeString(root.resolve("tri.obj"), "o tri\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n").toString());
        ModelLoadTask load = repository.createModel(settings, "/");
        until(load::isFinished, "the model asset is made");
        ModelAsset2 model = load.getLoadedAsset();
        treeMenu(assets, model, EditorText.instanciate);
        draft("tri1");
        SceneNode tri = eventually(() -> found(level, "/tri1"), "the model is placed");
        // The placed node refers to the model by the model's full asset path.
        assertEquals(model.getName4(), tri.getModelResourcePath());
        select(assets, EditorText.nodeGameObjects.getText());
        // Select model must leave the model as the single selection of the assets tree; center
        // view is only run, with no check of its effect.
        treeMenu(tree, tri, Strings.selectModel);
        until(() -> assets.getSelection().size() == 1 && assets.getSelection().get(0).get() == model, "the object's model is selected");
        treeMenu(tree, tri, Strings.centerView);

        // Convert to asset makes a bank object named tree from tri1; tri1 then has it as
        // prototype, and the asset keeps the model path.
        treeMenu(tree, tri, EditorText.convertToAsset);
        named("/tree");
        SceneNode asset = eventually(() -> repository.findNode("tree"), "the level object is made a bank asset");
        until(() -> tri.getPrototype() == asset, "the object extends the new asset");
        assertEquals(model.getName4(), asset.getModelResourcePath());

        Project reopened = reopen();
        // Reopening refreshes the model, and the level count must stay one; both prototype links
        // must point at the reopened bank objects.
        assertEquals(1, reopened.getAssetRepository().getScenes().length, "the model's refresh while opening adds no level");
        SceneGraph kept = reopened.getAssetRepository().getScenes()[0];
        assertSame(reopened.getAssetRepository().findNode("crate"), kept.findByName("/crate1").getPrototype());
        assertSame(reopened.getAssetRepository().findNode("tree"), kept.findByName("/tri1").getPrototype());
    }

    @Test
    void severalObjectsAreGivenAParentAndDeletedWithConfirmationAndTheDelKeyDeletesTheSelection() throws Exception
    {
        LevelTree tree = newLevel("several");
        SceneGraph level = editor.getLevel().getLevel();
        // Four top-level objects are added one after another, each through the add entry and the
        // name box.
        for (String name : new String[] {"a", "b", "c", "d"})
        {
            treeMenu(tree, EditorText.gameObjects, Strings.add);
            draft(name);
        }
        SceneNode a = eventually(() -> found(level, "/a"), "a is added"), b = found(level, "/b"), c = found(level, "/c");
        SceneNode d = eventually(() -> found(level, "/d"), "d is added");

        // With b and c both selected, the tree popup's edit-parent entry moves them together under
        // a.
        selectAll(tree, b, c);
        popupEntry(tree, EditorText.editParent);
        pickParent(a);
        until(() -> b.getParentNode() == a && c.getParentNode() == a, "both move under a");

        // b is now /a/b; deleting b together with d asks once, and c must stay.
        selectAll(tree, b, d);
        popupEntry(tree, Strings.delete);
        answer(EditorText.removeGameObject, "yes");
        until(() -> found(level, "/a/b") == null && found(level, "/d") == null && found(level, "/a/c") != null, "both are deleted");

        select(tree, c);
        // The scene view of the editor's 3D panel is the target for the input sent through the
        // editor screen; 127 is the code the wait below calls Del, and the same confirmation
        // follows.
        SceneView view = ((Panel3D) get(editor.getEditorScreen().getEditorPanel(), "editorView")).getSceneView();
        onFrame(() -> editor.getEditorScreen().processInput(view, input(new Point(), 127)));
        answer(EditorText.removeGameObject, "yes");
        until(() -> found(level, "/a/c") == null && found(level, "/a") != null, "Del deletes the selected object");
    }

    @Test
    void everyOfferedComponentIsAddedItsFieldsEditedAndRevertedTheActiveFlagAndTransformSetAndKept() throws Exception
    {
        LevelTree tree = newLevel("components");
        SceneGraph level = editor.getLevel().getLevel();
        AssetRepository repository = editor.getActiveWorld().getAssetRepository();
        TreeWidget<Object> assets = assetsTree();
        GameObjectEditor inspector = find(editor.createWidget(), InspectorPanel.class).getGameObjectEditor();
        treeMenu(assets, EditorText.nodeGameObjects.getText(), Strings.add);
        named("/crate");
        SceneNode crate = eventually(() -> repository.findNode("crate"), "the game object is in the bank");
        select(assets, crate);
        // The bank crate gets a collider; addComponent also returns every component class the add
        // menu offered, in menu order.
        Set<Class<?>> offered = addComponent(inspector, crate, CollisionShapeComponent.class);
        treeMenu(assets, crate, EditorText.instanciate);
        draft("crate1");
        SceneNode placed = eventually(() -> found(level, "/crate1"), "the bank object is placed");
        treeMenu(tree, EditorText.gameObjects, Strings.add);
        draft("hero");
        SceneNode hero = eventually(() -> found(level, "/hero"), "hero is added");

        // Every type the add menu offers: the collider a placed object inherits, the rest added to it, the
        // character controller (a second collider) to another object.
        select(tree, hero);
        addComponent(inspector, hero, CharacterControllerComponent.class);
        select(tree, placed);
        // The collider is skipped because crate1 inherits it, and the controller because hero has
        // it.
        for (Class<?> type : offered)
            if (type != CollisionShapeComponent.class && type != CharacterControllerComponent.class) addComponent(inspector, placed, type);
        // The placed object also counts the inherited collider: with 6 offered types it gets 4
        // added plus the collider, 5, which is offered.size() - 1.
        assertEquals(offered.size() - 1, placed.getDescriptorArray().length);

        // A float field typed in, an inherited flag set and reverted to the bank object's value.
        select(tree, hero);
        until(() -> shows(inspector, hero), "the editor shows hero");
        // Typing 0.75 into the radius field sets the live component's float to 0.75f.
        type((TextField) field(inspector, CharacterControllerComponent.class, "radius", "widget"), "0.75");
        ComponentDescriptor controller = hero.findDescriptorByType(CharacterControllerComponent.class);
        assertEquals(0.75f, ((CharacterControllerComponent) hero.getComponent(controller)).radius);
        select(tree, placed);
        until(() -> shows(inspector, placed), "the editor shows crate1");
        CheckBox sensor = (CheckBox) field(inspector, CollisionShapeComponent.class, "sensor", "widget");
        // Setting sensor on the placed copy overrides the bank object's value.
        onFrame(() -> { sensor.setValueAdjusting(true); sensor.setSelected(true); sensor.setValueAdjusting(false); });
        ComponentDescriptor shape = placed.findDescriptorByType(CollisionShapeComponent.class);
        assertTrue(((CollisionShapeComponent) placed.getComponent(shape)).sensor);
        // Revert to default from the label's popup clears the override: the property is unset and
        // the component reads the bank's false again.
        popupEntry(field(inspector, CollisionShapeComponent.class, "sensor", "label"), EditorText.revertToDefault);
        assertTrue(shape.isUnset("sensor"));
        assertFalse(((CollisionShapeComponent) placed.getComponent(shape)).sensor);

        // The active flag and the position typed into the transform.
        CheckButton active = (CheckButton) get(inspector, "activeCheck");
        // Unchecking Active on the frame deactivates the object.
        onFrame(() -> { active.setValueAdjusting(true); active.setSelected(false); active.setValueAdjusting(false); });
        assertFalse(placed.isActive());
        // The x field sits inside the position field of the transform field, reached through
        // nested private fields; typing 3 must give a world x of 3.
        type((TextField) get(get(get(inspector, "transformField"), "positionField"), "xField"), "3");
        assertEquals(3f, placed.getWorldTransform(new Transform()).getPosition(new Vec3()).x);

        // After reopen, the level holding crate1 must keep the descriptor count, the inactive
        // flag, the x position and hero's radius.
        SceneGraph kept = Arrays.stream(reopen().getAssetRepository().getScenes()).filter(g -> g.findByName("/crate1") != null).findFirst().get();
        SceneNode crate1 = kept.findByName("/crate1"), hero1 = kept.findByName("/hero");
        assertEquals(offered.size() - 1, crate1.getDescriptorArray().length);
        assertFalse(crate1.isActive());
        assertEquals(3f, crate1.getWorldTransform(new Transform()).getPosition(new Vec3()).x);
        assertEquals(0.75f, (Float) hero1.findDescriptorByType(CharacterControllerComponent.class).getProperty("radius"));
    }

    @Test
    void aPrototypeIsPickedInTheAssetBrowserAndRevertedInTheGameObjectEditor() throws Exception
    {
        LevelTree tree = newLevel("prototype");
        SceneGraph level = editor.getLevel().getLevel();
        AssetRepository repository = editor.getActiveWorld().getAssetRepository();
        GameObjectEditor inspector = find(editor.createWidget(), InspectorPanel.class).getGameObjectEditor();
        treeMenu(assetsTree(), EditorText.nodeGameObjects.getText(), Strings.add);
        named("/crate");
        SceneNode crate = eventually(() -> repository.findNode("crate"), "the game object is in the bank");
        select(assetsTree(), crate);
        addComponent(inspector, crate, CollisionShapeComponent.class);
        treeMenu(tree, EditorText.gameObjects, Strings.add);
        draft("hero");
        SceneNode hero = eventually(() -> found(level, "/hero"), "hero is added");
        select(tree, hero);
        until(() -> shows(inspector, hero), "the editor shows hero");

        // The browser opens on the bank objects; a double click on one picks it and closes the browser.
        click((Widget) get(inspector, "extendSelectLabel"));
        ProjectPanels panels = (ProjectPanels) get(inspector, "assetSelector");
        Object browser = get(panels, "assetsBrowser");
        ScreenStack screens = (ScreenStack) get(panels, "selectionManager");
        until(() -> screens.getTopScreen() == browser, "the asset browser opens");
        // Searches the browser's widgets on the frame for crate's preview panel and takes widget 1
        // of its parent to receive the mouse events.
        Widget glass = eventually(() -> onFrameValue(() -> {
            for (Widget w : all(((AssetBrowserController) browser).getWidget(), new Array<>()))
                if (w instanceof PreviewItemPanel && ((PreviewItemPanel<?>) w).getAsset() == crate) return w.getParent().getWidget(1);
            return null;
        }), "the browser shows crate");
        // A press and then a click event are fired on that widget within one frame.
        onFrame(() -> {
            glass.fireMouseEvent(new MouseEvent(glass, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, false, false, false));
            glass.fireMouseEvent(new MouseEvent(glass, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 2, false, false, false));
        });
        // Picking crate makes it hero's prototype and takes the browser off the top of the stack.
        until(() -> hero.getPrototype() == crate && screens.getTopScreen() != browser, "crate extends hero and the browser closes");

        // Revert puts the prototype's state back: the inherited collider loses its override.
        CheckBox sensor = (CheckBox) field(inspector, CollisionShapeComponent.class, "sensor", "widget");
        // Hero inherits crate's collider; setting sensor makes an override, so the property is no
        // longer unset.
        onFrame(() -> { sensor.setValueAdjusting(true); sensor.setSelected(true); sensor.setValueAdjusting(false); });
        assertFalse(hero.findDescriptorByType(CollisionShapeComponent.class).isUnset("sensor"));
        // Revert drops the override but keeps the prototype, so sensor reads crate's false again.
        click((Widget) get(inspector, "extendRevertMenu"));
        until(() -> hero.findDescriptorByType(CollisionShapeComponent.class).isUnset("sensor"), "the override is dropped");
        assertSame(crate, hero.getPrototype());
        assertFalse(((CollisionShapeComponent) hero.getComponent(hero.findDescriptorByType(CollisionShapeComponent.class))).sensor);
    }

    @Test
    void aLevelWithAnObjectIsDrawnAfterItsProjectIsClosedAndOpenedAgain() throws Exception
    {
        LevelTree tree = newLevel("drawn");
        treeMenu(tree, EditorText.gameObjects, Strings.add);
        draft("rock");
        eventually(() -> found(editor.getLevel().getLevel(), "/rock"), "rock is added");
        reopen();
        // After reopen the level with rock must be shown again before any frame is drawn.
        until(() -> editor.getLevel() != null && editor.getLevel().getLevel().findByName("/rock") != null, "the level is shown again");
        // Three frames are run with error output captured; any printed Exception fails the test,
        // with the output as the message.
        String printed = printedWhile(() -> {
            for (int frame = 0; frame < 3; frame++) FrameThread.nextFrame(app);
            return null;
        });
        assertFalse(printed.contains("Exception"), printed);
    }

    /** What the program prints on its error output while the action runs. */
    static String printedWhile(java.util.concurrent.Callable<?> action) throws Exception
    {
        // System.err is swapped for an autoflushing buffer; the finally restores the old stream
        // even when the action throws, so later output is printed normally.
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(printed, true));
        try
        {
            action.call();
        }
        finally
        {
            System.setErr(err);
        }
        return printed.toString();
    }

    @SuppressWarnings("unchecked")
    static Tree<Object> root(TreeWidget<Object> tree)
    {
        try
        {
            // Reads the tree widget's private root field; a reflection failure is rethrown
            // unchecked so the method can be used inside lambdas.
            return (Tree<Object>) get(tree, "root");
        } catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    static void selectAll(TreeWidget<Object> tree, SceneNode... values) throws Exception
    {
        // Waits for each value's tree node first, then selects all of them in one call on the
        // frame.
        Array<Tree<Object>> nodes = new Array<>();
        for (SceneNode value : values) nodes.add(eventually(() -> node(tree, value), "the tree shows " + value));
        onFrame(() -> tree.select(nodes, true));
    }

    @SuppressWarnings("unchecked")
    static TreeWidget<Object> assetsTree()
    {
        return (TreeWidget<Object>) editor.getEditorScreen().getAssetsPanel().findWidget("assets-tree");
    }

    /** Types the name into the open new-asset box (either kind) and clicks OK. */
    static void named(String name) throws Exception
    {
        // The open box may hold either NewAssetPanel or NewAssetPanel2, so every open dialog is
        // searched for either until one is found.
        Widget content = eventually(() -> {
            for (Widget d : dialogs())
            {
                // A dialog with neither panel gives null and the search moves to the next dialog.
                Widget w = find(d, NewAssetPanel.class) != null ? find(d, NewAssetPanel.class) : find(d, NewAssetPanel2.class);
                if (w != null) return w;
            }
            return null;
        }, "the name box opens");
        type((TextField) content.findWidget("newasset-asset"), name);
        click(boxOf(content).findWidget("messagebox-yes"));
    }

    /** Opens a new project folder and adds a level to it. */
    static LevelTree newLevel(String folder) throws Exception
    {
        // Each caller gets a new project folder, named by the argument, under root.
        openNew(root.resolve(folder));
        return addLevel();
    }

    /** Adds a level to the open project with the levels popup and gives its tree. */
    static LevelTree addLevel() throws Exception
    {
        LevelsPanel panel = find(editor.createWidget(), LevelsPanel.class);
        // Popup entry 0 adds a level; the method waits until a level is shown before reading the
        // tree.
        click(((LevelsPopup) get(panel, "levelsMenu")).getWidgets().get(0));
        until(() -> editor.getLevel() != null, "a level is shown");
        return (LevelTree) get(panel, "levelTree");
    }

    static void select(TreeWidget<Object> tree, Object value) throws Exception
    {
        // Waits for the tree to hold a node for the value, then selects it on the frame.
        Tree<Object> node = eventually(() -> node(tree, value), "the tree shows " + value);
        onFrame(() -> tree.select(node, true));
    }

    /** In the open edit-parent box, browses, picks the parent in the tree and confirms both boxes; gives the tree. */
    static LevelTree pickParent(SceneNode parent) throws Exception
    {
        NewGameObjectPanel content = dialog(NewGameObjectPanel.class);
        // The parent field's browse label opens a second box with a tree of parents; that box's
        // yes is clicked before the edit-parent box's yes.
        click((Widget) get(content.findWidget("newgameobject-parent"), "browseLabel"));
        LevelTree picker = dialog(LevelTree.class);
        select(picker, parent);
        click(boxOf(picker).findWidget("messagebox-yes"));
        click(boxOf(content).findWidget("messagebox-yes"));
        return picker;
    }

    static boolean shows(GameObjectEditor inspector, SceneNode node)
    {
        try
        {
            // Compares the inspector's private gameObject with the node; a reflection failure
            // reads as not shown, so callers keep polling.
            return get(inspector, "gameObject") == node;
        } catch (ReflectiveOperationException e)
        {
            return false;
        }
    }

    /** Waits for the editor to show the object, clicks its add label and the entry of the type; gives the types offered. */
    static Set<Class<?>> addComponent(GameObjectEditor inspector, SceneNode node, Class<?> type) throws Exception
    {
        // Waits first so the add label belongs to the editor of this node.
        until(() -> shows(inspector, node), "the editor shows " + node);
        Label add = (Label) get(inspector, "addLabel");
        // LinkedHashSet keeps the menu order and records a class listed twice only once.
        Set<Class<?>> offered = new LinkedHashSet<>();
        onFrame(() -> {
            // Performing the label's action fills its popup menu, whose widgets are then walked.
            add.performAction(new ActionEvent(add));
            for (Widget entry : all(add.getMenuPopup(), new Array<>()))
                try
                {
                    // Only Menu entries of a class named ComponentMenu are read for a
                    // componentClass field; other widgets give null.
                    Class<?> c = entry instanceof Menu && entry.getClass().getSimpleName().equals("ComponentMenu") ? (Class<?>) get(entry, "componentClass") : null;
                    // offered.add runs before the type test, so every offered class is recorded;
                    // only an enabled entry of the wanted type is performed.
                    if (c != null && offered.add(c) && c == type && entry.isEnabled()) entry.performAction(new ActionEvent(entry));
                } catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException(e);
                }
        });
        // The component is added after the frame, so the descriptor of the type is waited for.
        until(() -> node.findDescriptorByType(type.asSubclass(IComponent.class)) != null, type.getSimpleName() + " is added");
        return offered;
    }

    static Array<Widget> all(Widget widget, Array<Widget> out)
    {
        // Depth first, each widget before its children, the starting widget included.
        out.add(widget);
        for (Widget child : widget.getWidgets()) all(child, out);
        return out;
    }

    /** The widget or label of the field's row in the panel of the shown object's component of the type. */
    static Widget field(GameObjectEditor inspector, Class<?> type, String name, String part) throws Exception
    {
        return eventually(() -> onFrameValue(() -> {
            try
            {
                // Each child of componentsPanel is a toggle wrapping one ComponentPanel; only the
                // panel whose component class equals the type is searched.
                for (Widget toggle : ((Widget) get(inspector, "componentsPanel")).getWidgets())
                {
                    ComponentPanel panel = (ComponentPanel) ((PanelToogle) toggle).getContent();
                    if (panel.getComponent().getComponentClass() == type)
                        for (Object row : (Array<?>) get(panel, "entries"))
                            if (get(get(row, "binding"), "descriptor").toString().equals(name)) return (Widget) get(row, part);
                }
                // null keeps eventually waiting while the panel or row is not yet built.
                return null;
            } catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }), "the " + name + " field of " + type.getSimpleName());
    }

    /** Types the name into the open game-object box and clicks OK. */
    static void draft(String name) throws Exception
    {
        // Callers wait for the new node afterwards with eventually or until, since it appears
        // after this returns.
        NewGameObjectPanel content = dialog(NewGameObjectPanel.class);
        type((TextField) content.findWidget("newgameobject-name"), name);
        click(boxOf(content).findWidget("messagebox-yes"));
    }

    static void rename(NameWidget widget, String name) throws Exception
    {
        // Renames the shown level through the name widget and waits until the level carries the
        // new name.
        type((TextField) get(widget, "popupNameField"), name);
        click((Widget) get(widget, "applyLabel"));
        until(() -> editor.getLevel().getLevel().getName().equals(name), "the level is renamed " + name);
    }
}
