package ixledex.tool.ui.modeleditor;

import app.AppContext;
import app.Strings;

import ixledex.tool.ui.animeditor.GraphPanel;
import ixledex.tool.ui.mesheditor.TransformKeysPanel;
import ixledex.tool.ui.widget.KeyFramePanel;

import com.ixledex.animation.KeyFrame;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.math.Transform;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * A {@link ModelEditor} for displaying and interacting with {@link Model} data.
 * 
 */
@WidgetXml("/ixledex/tool/ui/modeleditor/model-editor.ui.xml")
public class ModelEditor extends TabPanel implements IDestroyable {

	/** Callback interface for listeners which wants to be informed about action in this panel. */
	public static interface ModelEditorCallback {
		/**
		 * Is called to request a refresh.
		 */
		public abstract void onRefresh();

		/**
		 * @param model
		 *            is called when a model has been selected which should be displayed in another editor.
		 */
		public abstract void onModelSelected(Model model);

		/**
		 * @param mesh
		 *            is called when a mesh has been selected which should be displayed in another editor.
		 */
		public abstract void onMeshSelected(Mesh mesh);

		/**
		 * Is called when an animation has been added or removed.
		 */
		public abstract void onAnimationsChanged();
	}

	/** Application context of the tool. */
	private AppContext tool;
	/** The model being edited. */
	private Model model;
	/** Callback listener to react on events from this panel. */
	ModelEditorCallback callback;
	/** Panel to display the information of the {@link #model}. */
	@BindToName("modeleditor-info")
	private ModelInfoPanel infoPanel;
	/** Panel to display the properties of the {@link #model}. */
	@BindToName("modeleditor-properties")
	private ModelPropertiesPanel propertiesPanel;
	/** Panel to edit the animations of the {@link #model}. */
	@BindToName("modeleditor-animation")
	private AnimationPanel animationPanel;
	/** Panel to display the graph of the {@link #model}. */
	@BindToName("modeleditor-graph")
	private GraphPanel graphPanel;
	/** Panel to display the keyframes of the {@link #model}. */
	@BindToName("modeleditor-transform")
	private TransformKeysPanel transformPanel;
	/** Panel to display the skeleton of the {@link #model}. */
	@BindToName("modeleditor-skeleton")
	private SkeletonPanel skeletonPanel;
	/** Panel to display the morph motions of the {@link #model}. */
	@BindToName("modeleditor-morphmotions")
	private MorphMotionsPanel morphMotionsPanel;

	/**
	 * Initializes this instance with the content from the given {@link Model}.
	 * 
	 * @param provider
	 *            the application context of the tool.
	 * @param model
	 *            the model to display.
	 * @param options
	 *            the rendering options passed to the morph motions panel.
	 */
	public void init(final AppContext provider, final Model model, final RenderOptions options) {
		this.tool = provider;
		this.model = model;

		// With no model the graph stays null. With a model lacking a graph, a fresh graph is shown
		// but not stored in the context until the graph tab is selected.
		AnimGraph animGraph = this.model == null ? null : this.model.getAnimationContext().getAnimGraph();
		if (this.model != null && animGraph == null) {
			animGraph = new AnimGraph();
		}

		this.infoPanel.init(this, this.model);
		this.propertiesPanel.init(this, this.model);
		this.animationPanel.init(this.model);
		this.graphPanel.init(provider, this.model, animGraph, null);
		// The key-frame source exists only when a model exists. Its methods dereference model
		// without checking it.
		this.transformPanel.init(provider, this.model == null ? null : new KeyFramePanel.KeyFrameSource<Transform>() {

			@Override
			public final KeyFrame<Transform> getKeyFrameForAdd() {
				return ModelEditor.this.model.getTransforms();
			}

			@Override
			public final KeyFrame<Transform> getKeyFrameForInsert() {
				// Inserting creates the transform key frames on demand, so the first insert never
				// receives null.
				if (ModelEditor.this.model.getTransforms() == null) {
					ModelEditor.this.model.setTransforms(new KeyFrame<>());
				}
				return this.getKeyFrameForAdd();
			}

			@Override
			public final KeyFrame<Transform> getKeyFrameForRemove() {
				// Removing drops the whole transform key frame. The getter then returns null.
				ModelEditor.this.model.setTransforms(null);
				return this.getKeyFrameForAdd();
			}
		});
		this.skeletonPanel.init(provider, this.model != null ? this.model.skeleton : null);
		this.morphMotionsPanel.init(this, this.model, options);
	}

	/**
	 * Sets the interface to call back for event handling.
	 * 
	 * @param callback
	 *            the event listener for this panel.
	 */
	public final void setCallback(final ModelEditorCallback callback) {
		this.callback = callback;
	}

	/**
	 * Reinitializes the animation panel with the current {@link #model}.
	 */
	public final void updateAnimation() {
		this.animationPanel.init(this.model);
	}

	/**
	 * The mesh list depends on the LOD level, so a LOD change re-runs info init.
	 */
	public final void onLodChanged() {
		this.infoPanel.init(this, model);
	}

	final void reloadAnimation() {
		this.animationPanel.init(this.model);
	}

	@Override
	public void destroy(final IGLApi api) {
		this.morphMotionsPanel.destroy(api);
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		this.bindTo(this);
		// Tab indices follow the order of tabs in model-editor.ui.xml. Index 3 is the graph tab
		// checked below.
		this.setTabTitle(0, Strings.info);
		this.setTabTitle(1, Strings.properties);
		this.setTabTitle(2, Strings.animation);
		this.setTabTitle(3, Strings.graph);
		this.setTabTitle(4, Strings.transform);
		this.setTabTitle(5, Strings.skeleton);
		this.setTabTitle(6, Strings.targetsMotion);

		this.animationPanel.setCallback(new AnimationPanel.AnimationPanelCallback() {

			@Override
			public final void onAnimationSelected() {
				// Do nothing in model editor.
			}

			@Override
			public final void onAnimationsChanged() {
				// The editor's callback must be set before animations change, otherwise this call
				// fails because callback is null.
				ModelEditor.this.callback.onAnimationsChanged();
			}
		});
		this.transformPanel.addChangeListener(ev -> ModelEditor.this.model.onAnimationChanged());

		this.addChangeListener(ev -> {
			// When the graph tab is selected, the panel's graph is committed to the model's
			// animation context. If the panel has none, it is re-initialised with an empty graph,
			// which is committed on the next tab change.
			if (ModelEditor.this.model != null && this.getTabSelectedIndex() == 3) {

				AnimGraph animGraph = ModelEditor.this.graphPanel.getAnimGraph();
				if (animGraph == null) {
					ModelEditor.this.graphPanel.init(ModelEditor.this.tool, ModelEditor.this.model, new AnimGraph(), null);
				} else {

					ModelEditor.this.model.getAnimationContext().setAnimGraph(animGraph);
				}
			}
		});

	}

	/**
	 * @return the {@link #tool} used in this panel.
	 */
	public final AppContext getTool() {
		return this.tool;
	}
}
