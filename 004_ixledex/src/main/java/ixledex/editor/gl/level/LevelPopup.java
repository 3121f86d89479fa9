/*
 * Builds the level tree's context menu from the current selection. Several selected game objects
 * open the multi-object popup, a single one opens the game object popup, and the game objects root
 * entry gets an add item. attach has to run before showPopup, because showPopup reads the tree
 * through levelsPanel.
 */
package ixledex.editor.gl.level;

import app.AppContext;
import app.Bound;
import app.SceneNode;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.gl.level.popup.GameObjectPopup;
import ixledex.editor.gl.level.popup.GameObjectsPopup;
import ixledex.tool.plugin.ui.DialogAction;

import com.ixledex.math.Point;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

public class LevelPopup extends MenuPopup {
    @Bound
    private AppContext levelService;

    @Bound
    private BonzaiEditor editor;

    /** The owning levels panel. */
    private LevelsPanel levelsPanel;

    /** The popup for a single game object selected. */
    private final GameObjectPopup gameObjectMenu = new GameObjectPopup();

    /** The popup for multiple game objects selected. */
    private final GameObjectsPopup gameObjectsMenu = new GameObjectsPopup();

    /** Adding sub-items. */
    private final Menu addMenu = new Menu();

    public LevelPopup() {
        addMenu.setTextObject(Strings.add);

        // #registerActionListener.
        {
            addMenu.addActionListener(event -> {
                // Each selected game objects root inserts a new game object into the viewed level
                // through the history; any selected entry that is not EditorText shows the
                // not-supported dialog.
                for (Tree<Object> nodeTree : levelsPanel.levelTree.getSelection()) {
                    Object obj = nodeTree.get();
                    if (obj instanceof EditorText) {
                        if ((EditorText) obj == EditorText.gameObjects) {
                            // Insert a new game object.
                            editor.getHistory().addGameObject(editor.getViewLevel(), null);
                        }
                    } else {
                        levelService.getHud().showDialog(DialogAction.notSupportedDialog);
                    }
                }
            });
        }
    }

    final void attach(BonzaiEditor editor, LevelsPanel levelsPanel) {
        editor.getApplication().register(this);
        this.levelsPanel = levelsPanel;
        // Links the popup to its panel and prepares the single game object popup with no target
        // until showPopup supplies one.
        gameObjectMenu.init(editor, null);
    }

    @Override
    public boolean showPopup(UI ui, Point point) {
        // Items from the previous opening are dropped, so each opening starts from an empty menu.
        removeAll();

        Array<Tree<Object>> selection = levelsPanel.levelTree.getSelection();
        int selectedCount = selection.size();
        if (selectedCount > 1) {
            Array<SceneNode> selectedGameObjects = new Array<>();
            for (Tree<Object> nodeTree : selection) {
                Object obj = nodeTree.get();
                if (obj instanceof SceneNode) {
                    selectedGameObjects.add((SceneNode) obj);
                }
            }
            // Several rows are selected but at most one of them is a game object, so no popup
            // opens.
            if (selectedGameObjects.size() <= 1) {
                return false;
            }

            gameObjectsMenu.init(editor, editor.getLevel(), selectedGameObjects);
            gameObjectsMenu.showPopup(ui, point);
            ui.setPopup(gameObjectsMenu);
        } else if (selectedCount == 1) {
            // Show the game object popup, or the 'add' item for the game objects root.
            Object obj = selection.get(0).get();
            // A single selected game object gets its own popup, the game objects root gets the add
            // item, and any other row adds nothing.
            if (obj instanceof SceneNode) {
                SceneNode gameObject = (SceneNode) obj;
                gameObjectMenu.init(editor, gameObject);
                gameObjectMenu.showPopup(ui, point);
                ui.setPopup(gameObjectMenu);
            } else if (obj instanceof EditorText) {
                if ((EditorText) obj == EditorText.gameObjects) {
                    add(addMenu);
                }
            }
        } else {
            // Nothing is selected, so no popup opens.
            return false;
        }

        return super.showPopup(ui, point);
    }
}
