/*
 * Context menu for the editor screen that hands off to a specialised popup when the active
 * selection is exactly one game object, one spline, or one spline with one control point.
 * initPopups initialises the three popups with no target. showPopup re-initialises the chosen
 * popup with the selected item before showing it.
 */
package ixledex.editor.ui.screen.editor;

import app.AppContext;
import app.Bound;
import app.Lazy;
import app.ProjectPanels;
import app.SceneNode;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.gl.level.popup.GameObjectPopup;
import ixledex.editor.ui.screen.asset.AssetGroups;
import ixledex.editor.ui.screen.asset.popup.SplinePopup;
import ixledex.editor.ui.screen.asset.spline.ControlPointPopup;

import com.ixledex.math.Point;
import com.ixledex.spline.ControlPoint;
import com.ixledex.spline.Spline;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.MenuPopup;

@Lazy
public class EditorPopups extends MenuPopup {

	@Bound
	private AppContext editorContext;
	
	@Bound
	private BonzaiEditor editorContext2;
	
	@Bound
	private ProjectPanels projectContext;
	
	@Bound
	private EditorScreen selection;

	private final GameObjectPopup gameObjectPopup = new GameObjectPopup();
	private final SplinePopup splinePopup = new SplinePopup();
	private final ControlPointPopup controlPointPopup = new ControlPointPopup();
	
	final void initPopups() {
		gameObjectPopup.init(editorContext2, null);
		splinePopup.init(editorContext2, null);
		controlPointPopup.init(editorContext2, null);
	}

	@Override
	public boolean showPopup(UI ui, Point p) {
		// No menu is shown while the active state is locked or the mouse is free.
		if (selection.isActiveLocked() || selection.isMouseFree()) {
			return false;
		}
		AssetGroups assets = selection.getActiveState().getAssetGroups();
		int numGameObjects = assets.gameObjects.size();
		int numSplines = assets.splines.size();
		int numControlPoints = assets.controlPoints.size();
		// Items are cleared on every request so entries from an earlier request do not remain.
		removeAll();
		// Only these three exact combinations pick a popup. Any other mix, such as two game
		// objects or one game object plus one spline, sets none and falls through to the base
		// menu.
		if (numGameObjects == 1 && numSplines == 0 && numControlPoints == 0) {
			SceneNode node = assets.gameObjects.get(0);
			gameObjectPopup.init(editorContext2, node);
			gameObjectPopup.showPopup(ui, p);
			ui.setPopup(gameObjectPopup);
		} else if (numGameObjects == 0 && numSplines == 1 && numControlPoints == 0) {
			Spline spline = assets.splines.get(0);
			splinePopup.init(editorContext2, spline);
			splinePopup.showPopup(ui, p);
			ui.setPopup(splinePopup);
		} else if (numGameObjects == 0 && numSplines == 1 && numControlPoints == 1) {
			ControlPoint point = assets.controlPoints.get(0);
			controlPointPopup.init(editorContext2, point);
			controlPointPopup.showPopup(ui, p);
			ui.setPopup(controlPointPopup);
		}
		// The base menu is shown in every case that was not rejected above, after any specialised
		// popup has been set on the ui.
		return super.showPopup(ui, p);
	}
	
}
