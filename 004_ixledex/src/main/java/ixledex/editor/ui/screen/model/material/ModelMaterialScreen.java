/*
 * Hosts a ModelMaterialStudioPanel as an editor screen and forwards lifecycle calls to it:
 * destroy, the close check, the exit phase and model loading. The panel is only built in
 * createPanel. Every other method that uses it needs createPanel to have run first.
 */
package ixledex.editor.ui.screen.model.material;

import app.AppContext;
import app.DefaultLoadable;
import app.ModelAsset2;
import app.Screen;
import app.ScreenPhase;
import app.Subscribes;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.WidgetLoader;

import com.ixledex.opengl.IGLApi;
import com.ixledex.ui.widget.Widget;

/**
 * Map geometry elements to material nodes.
 *
 */
/* Manage geometry elements in panel. Attach material nodes to geometry elements.
 * This editor sub-screen is to denote which material applies to what geometry.
 */
public final class ModelMaterialScreen implements Screen {
	private final AppContext screenContext;
	private final BonzaiEditor editor;
	private ModelMaterialStudioPanel panel;
	
	public final void loadModel(ModelAsset2 modelAsset) {
		panel.init(modelAsset, true);
	}
	
	@Subscribes(eventType = DefaultLoadable.class)
	public final void createPanel() {
		// On reload, the old panel's model is kept and the old panel is queued for destruction.
		// The model is then loaded into the newly built panel, so a reload keeps the open model.
		ModelAsset2 modelInRepo = null;
		
		if (panel != null) {
			modelInRepo = panel.getModelInRepo();
			editor.destroyLater(panel);
		}
		
		panel = WidgetLoader.loadWidget(editor, ModelMaterialStudioPanel.class, false);
		
		if (modelInRepo != null)
			loadModel(modelInRepo);
	}
	
	@Override
	public final void destroy (IGLApi gl) {
		panel.destroy(gl);
	}
	
	@Override
	public final void update () {
	}

	@Override
	public final boolean canClose () {
		// Closing is allowed only when the panel's escape handling returns true.
		return panel.onEscape();
	}
	
	@Override
	public final void onPhase(ScreenPhase phase) {
		if (phase == ScreenPhase.EXIT) {
			panel.onExitScreen();
		}
	}
	
	private ModelMaterialScreen (final AppContext screenContext, final BonzaiEditor editor) {
		this.screenContext = screenContext;
		this.editor = editor;
	}

	@Override
	public final AppContext getContext() {
		return screenContext;
	}
	
	public final BonzaiEditor getEditor () {
		return editor;
	}
	
	private ModelMaterialStudioPanel getPanel () {
		return panel;
	}
	
	@Override
	public final Widget getWidget() {
		return panel;
	}
}
