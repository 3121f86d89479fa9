/*
 * Edits an animation graph beside a live model preview. init loads the graph and any stored node
 * layout into the graph panel, fills the model selector when a graph is given, and rebuilds the
 * preview. Choosing a model rebuilds the preview again: the model loads asynchronously and is then
 * fed, with its animations, to the graph panel. Edits mark the panel dirty through beforeChange.
 * onExitScreen writes the layout to the editor history when the panel is dirty and a world is
 * active, then clears the panel and schedules its destruction.
 */
package ixledex.editor.ui.screen.animation;

import app.AppContext;
import app.Bound;
import app.ModelAsset2;
import app.NamedValue;
import app.Service;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.PanelExtensible;
import ixledex.tool.ui.animeditor.GraphPanel;
import ixledex.tool.ui.grapheditor.NodeGraph;
import ixledex.tool.ui.modeleditor.ModelPreviewPanel;

import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.model.Model;
import com.ixledex.model.ModelInstance;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Insets;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

@Service
@WidgetXml(value="/ixledex/editor/ui/screen/animation/animstudio-panel.ui.xml")
public class AnimGraphStudioPanel extends Panel implements ChangeListener2, IDestroyable
{
	@Bound
	private AppContext context;
	@Bound
	private BonzaiEditor editor;
	@SuppressWarnings("unused")
	private AnimGraphScreen screen;
	@BindToName("animstudio-previewarea")
	private PanelExtensible previewArea;
	@BindToName("animstudio-preview")
	private ModelPreviewPanel preview;
	@BindToName("animstudio-models")
	private ComboBox<ModelAsset2> modelSelector;
	@BindToName("animstudio-showhidepreview")
	private SelectButton showPreviewToggle;
	@BindToName("animstudio-graph")
	private GraphPanel graphPanel;
	/**
	 * Set by the first change after init and cleared by init; onExitScreen uses it to decide
	 * whether to save.
	 */
	private boolean dirty;
	/**
	 * Set when no stored layout exists for the graph. update consumes it once, on its next call,
	 * and asks the graph panel to configure itself.
	 */
	private boolean autoConfig;
	private NamedValue<AnimGraph> animGraph;

	@Override
	public void update (UI ui, long dtMillis)
	{
		super.update(ui, dtMillis);

		if (autoConfig)
		{
			autoConfig = false;
			graphPanel.setGraphConfigAuto();
		}
	}

	@Override
	public void destroy (IGLApi gl)
	{
		preview.destroy(gl);
	}

	public final void init (NamedValue<AnimGraph> graph)
	{
		this.screen = screen;
		this.animGraph = graph;
		this.dirty = false;

		// The stored layout is looked up in the world model by the graph's name.
		NodeGraph graphConfig = (graph == null) ? null : editor.getWorldModel().findNode(graph.name);

		graphPanel.init(context, null,((graph == null) ? null : graph.value), this);

		if (graphConfig != null)
		{
			graphPanel.setGraphConfig(graphConfig);
		}
		else
		{
			autoConfig = true;
		}

		previewArea.init(context);

		if (graph != null)
		{
			Array<Object> modelChoices = new Array<Object>();
			// The leading null entry lets the user choose no model. getSelectedModel turns that
			// entry into null, so nothing is previewed.
			modelChoices.add(null);
			modelChoices.addAll(editor.getModels());
			modelSelector.setElements(modelChoices);
		}

		rebuildPreview();
	}

	public final void onExitScreen ()
	{
		// A project closed meanwhile has nothing to save to.
		if (dirty && editor.getActiveWorld() != null)
		{
			NodeGraph graphConfig = graphPanel.getGraphConfig();
			editor.getHistory().putAnimGraph(animGraph, graphConfig);
		}

		// Re-initialising with null drops the graph and the preview model before the panel is
		// destroyed.
		this.init(null);
		editor.destroyLater(this);
	}

	private void rebuildPreview ()
	{
		ModelAsset2 previewModelAsset = getSelectedModel();
		// The graph panel is re-inited without a model first, so it does not hold the previous
		// model while the new one loads.
		graphPanel.init(context, null, ((animGraph == null) ? null : animGraph.value), this);

		ModelInstance modelInstance = null;
		// Without a graph (the screen left, maybe after its project closed) no model is previewed.
		if (previewModelAsset != null && animGraph != null)
		{
			RenderOptions renderOptions = new RenderOptions();
			renderOptions.setLights(editor.getWorldModel().getLights());

			modelInstance = new ModelInstance();
			modelInstance.renderOptions = renderOptions;
			modelInstance.instanciate(previewModelAsset.getAsyncModel());
			// Runs once the model has loaded. The graph panel is re-inited with that model, and
			// its animation list is refreshed after the history has loaded the model's animations.
			modelInstance.onLoad(result ->
			{
				ModelInstance modelInst = (ModelInstance)result;
				/* work on a copy of the skeleton */
				Model model = modelInst.getInternalModelIfLoaded();
				if(model.skeleton != null) {
					model.skeleton = model.skeleton.duplicate();
				}
				graphPanel.init(context, model, ((animGraph == null) ? null : animGraph.value), this);

				editor.getHistory().loadAnimations(previewModelAsset, model, new ValidCallback()
                {
                    private void refreshAnims ()
                    {
                        graphPanel.updateAnims();
                    }

                    @Override
                    public final void onValid (Object result)
                    {
                        graphPanel.updateAnims();
                    }
                });
			});
		}

		// modelInstance is still null when no model or no graph is selected, which leaves the
		// preview empty.
		preview.init(context, modelInstance);
		preview.resetView();
	}

	private ModelAsset2 getSelectedModel ()
	{
		Object selected = modelSelector.getSelectedElement();
		if (selected instanceof ModelAsset2)
		{
			return (ModelAsset2)selected;
		}
		else
		{
			return null;
		}
	}

    public NamedValue<AnimGraph> getAnimGraph() {
		return this.animGraph;
	}

	public final boolean onEscape ()
	{
		return graphPanel.onEscape();
	}

	@Override
	public void beforeChange ()
	{
		// Only the first change clears the editor selection; later changes leave it alone until
		// init resets dirty.
		if (dirty == false)
		{
			dirty = true;
			editor.clearSelection();
		}
	}

	@Override
	public void afterChange ()
	{
	}

	@BindAutoInit
	public final void widgetAutoInit ()
	{
		bindTo(this);

        Insets insets = new Insets();
        graphPanel.getParamsPanelToogle().getInsets(insets);
        insets.top = 32;
        graphPanel.getParamsPanelToogle().setInsets(insets);

		/* controls */
		graphPanel.setEnableExport(false);
		graphPanel.setEnableImport(false);

        preview.setShowLoading(true);

        modelSelector.addChangeListener(event -> {
            // The preview is rebuilt only while the selector reports its value as adjusting.
            if (modelSelector.isValueAdjusting()) {
                rebuildPreview();
            }
        });
        // Starts the toggle in step with the preview area's current visibility.
        showPreviewToggle.setSelected(previewArea.isVisible());
        showPreviewToggle.addChangeListener(event -> {
            previewArea.setVisible(showPreviewToggle.isSelected());
        });
	}
}
