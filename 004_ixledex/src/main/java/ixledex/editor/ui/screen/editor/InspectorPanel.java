/*
 * Side panel that shows one inspector at a time for the current selection: game object, spline,
 * model, motion, texture or material. init loads all six inspector widgets and must run before
 * inspect, update or destroy. inspect swaps the requested editor into the contents panel, sets the
 * title from the kind, and hides the panel when that kind is closed. When showing, it also sends a
 * selection to the editor screen. currentKind records which editor is showing; null means the
 * panel is hidden.
 */
package ixledex.editor.ui.screen.editor;

import app.AppContext;
import app.Bound;
import app.Lazy;
import app.SceneNode;
import app.Strings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.editor.gl.level.gameobject.GameObjectEditor;
import ixledex.editor.ui.screen.asset.material.MaterialPanel;
import ixledex.editor.ui.screen.asset.model.ModelOptionsPanel;
import ixledex.editor.ui.screen.asset.motion.MotionOptionsPanel;
import ixledex.editor.ui.screen.asset.spline.SplineEditor;
import ixledex.editor.ui.screen.asset.texture.TextureEditor;
import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@Lazy
@WidgetXml(value = "/ixledex/editor/ui/screen/editor/inspector-panel.ui.xml")
public class InspectorPanel extends Panel implements IDestroyable {

	@Bound
	private BonzaiEditor editorContext;
	
	@Bound
	private AppContext projectContext;

	@Bound
	private EditorScreen selection;
	
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);
	}

	/**
	 * The title is kept as an Object and handed to setTextObject; entries take it from EditorText
	 * or Strings.
	 */
	public enum InspectorKind {
		GameObject(EditorText.gameObject),
		Spline(EditorText.spline),
		Model(Strings.model),
		Motion(Strings.motion),
		Texture(Strings.texture),
		Material(Strings.material),
		;
		final Object title;
		InspectorKind(Object title) {
			this.title = title;
		}
	}
	
	private InspectorKind currentKind;
	
	private GameObjectEditor gameObjectEditor;
	private SplineEditor splineEditor;
	private ModelOptionsPanel modelEditor;
	private MotionOptionsPanel motionEditor;
	private TextureEditor textureEditor;
	private MaterialPanel materialEditor;

	@BindToName("inspector-title")
	private Label titleLabel;
	
	@BindToName("inspector-contents")
	private Panel contentsPanel;

	/**
	 * Only the spline, texture and material editors get an init call here; the spline editor is
	 * bound to the editor screen, and the other two get null.
	 */
	public final void init() {
		gameObjectEditor = WidgetLoader.loadWidget(editorContext, GameObjectEditor.class, false);
		splineEditor = WidgetLoader.loadWidget(editorContext, SplineEditor.class, false);
		modelEditor = WidgetLoader.loadWidget(editorContext, ModelOptionsPanel.class, false);
		motionEditor = WidgetLoader.loadWidget(editorContext, MotionOptionsPanel.class, false);
		textureEditor = WidgetLoader.loadWidget(editorContext, TextureEditor.class, false);
		materialEditor = WidgetLoader.loadWidget(editorContext, MaterialPanel.class, false);
		
		splineEditor.init(selection);
		textureEditor.init(null);
		materialEditor.init(null);
		
	}

	@Override
	public void destroy(IGLApi api) {
		modelEditor.destroy(api);
		motionEditor.destroy(api);
		materialEditor.destroy(api);
		gameObjectEditor.destroy(api);
		splineEditor.destroy(api);
	}
	
	/**
	 * Only the game object editor is updated per call.
	 */
	public final void update() {
		gameObjectEditor.update();
	}

	/**
	 * For GameObject, the edited node is selected only if it is still in the scene. Otherwise, and
	 * for every other kind, showing calls selectObject with null. Hiding changes no selection.
	 */
	public final void inspect(InspectorKind kind, boolean show) {
		SceneNode nodeToSelect = null;
		switch (kind) {
			case GameObject:
				setEditorVisible(kind, gameObjectEditor, show);
				SceneNode gameObject = gameObjectEditor.getGameObjectAsset();
				if (gameObject != null && editorContext.getHistory().isInScene(gameObject)) {
					nodeToSelect = gameObject;
				}
				break;
			case Spline:
				setEditorVisible(kind, splineEditor, show);
				break;
			case Model:
				setEditorVisible(kind, modelEditor, show);
				break;
			case Motion:
				setEditorVisible(kind, motionEditor, show);
				break;
			case Texture:
				setEditorVisible(kind, textureEditor, show);
				break;
			case Material:
				setEditorVisible(kind, materialEditor, show);
				break;
			default:
					break;
		}
		if (show) {
			selection.selectObject(nodeToSelect, true);
		}
	}
	
	/**
	 * Showing a kind that is already shown does nothing, so the contents are not rebuilt; showing
	 * another kind replaces the contents. Hiding acts only when the given kind is the one shown,
	 * so hiding a different kind leaves the panel as it is.
	 */
	private void setEditorVisible(InspectorKind kind, Widget widget, boolean show) {
		if (show) {
			if (currentKind != kind) {
				currentKind = kind;
				contentsPanel.removeAll();
				contentsPanel.add(widget);
				setVisible(true);
				titleLabel.setTextObject(kind.title);
			}
		} else {
			if (currentKind == kind) {
				currentKind = null;
				contentsPanel.removeAll();
				titleLabel.setText(null);
				setVisible(false);
			}
		}
	}

	public GameObjectEditor getGameObjectEditor() {
		return gameObjectEditor;
	}

	public SplineEditor getSplineEditor() {
		return splineEditor;
	}

	public ModelOptionsPanel getModelEditor() {
		return modelEditor;
	}
	
	public MotionOptionsPanel getMotionRetargetEditor() {
		return motionEditor;
	}

	public TextureEditor getTextureEditor() {
		return textureEditor;
	}

	public MaterialPanel getMaterialEditor() {
		return materialEditor;
	}
	
}
