/*
 * Edits an AnimGraph as a node graph. init stores the tool, model and change listener, then calls
 * setGraph, which rebuilds the root widget, the params panel, the node widgets, the connections
 * and the track editor, and attaches the graph to the model's animation context. checkConsistent
 * decides whether two io widgets may be linked while dragging, and connect applies the link to the
 * graph data, calling beforeChange only when something actually changes. The track editor is
 * rebuilt from the AnimNodes among the child widgets whenever that set may change. The menus add
 * nodes, start a new graph, and import or export the graph as the "default" library entry.
 */
package ixledex.tool.ui.animeditor;

import app.App;
import app.UiStrings;

import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.component.browser.ExtensionFilter;
import ixledex.tool.plugin.ui.widget.ChangeEventListener;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.ui.grapheditor.GraphInWidget;
import ixledex.tool.ui.grapheditor.GraphIoWidget;
import ixledex.tool.ui.grapheditor.GraphOutWidget;

import com.ixledex.animation.Animation;
import com.ixledex.animation.Timeline;
import com.ixledex.animation.graph.AnimGraph;
import com.ixledex.animation.graph.AnimNode;
import com.ixledex.animation.graph.BlendDirectionalNode;
import com.ixledex.animation.graph.BlendNode;
import com.ixledex.animation.graph.BlendPerJointNode;
import com.ixledex.animation.graph.GraphNode;
import com.ixledex.animation.graph.MultiTrackNode;
import com.ixledex.animation.graph.PostureOffsetNode;
import com.ixledex.animation.graph.RandomNode;
import com.ixledex.animation.graph.StateNode;
import com.ixledex.animation.graph.SwitchNode;
import com.ixledex.animation.graph.TransitionNode;
import com.ixledex.io.Stream;
import com.ixledex.model.Joint;
import com.ixledex.model.Model;
import com.ixledex.serialize.AnimGraphLibraryIO;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.SelectButton;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.File;
import java.util.HashSet;
import java.util.function.Predicate;

@WidgetXml("/ixledex/tool/ui/animeditor/graph-panel.ui.xml")
public class GraphPanel extends ixledex.tool.ui.grapheditor.GraphPanel<GraphNode> {

	/**
	 * Set only by init; used for the track editor, the HUD dialogs and getTool.
	 */
	private App tool;
	/**
	 * May be null; without a model the graph is not attached to any animation context, and update
	 * advances the graph itself.
	 */
	private Model model;
	private AnimGraph animGraph;
	
	// ui
	@BindToName("graph-params")	private ParamsPanel paramsPanel;
	@BindToName("graph-paramstoogle")	private PanelToogle paramsToggle;
	@BindToName("graph-showhide")	private SelectButton showHideButton;
	@BindToName("graph-trackeditor")	private TrackEditorPanel trackEditor;
	@BindToName("graph-exportxml")	private Menu exportMenu;
	@BindToName("graph-importxml")	private Menu importMenu;
	@BindToName("graph-newgraph")	private Menu newGraphMenu;
	@BindToName("graph-animnode")	private Menu animNodeMenu;
	@BindToName("graph-blendnode")	private Menu blendNodeMenu;
	@BindToName("graph-blenddirectionalnode")	private Menu blendDirectionalNodeMenu;
	@BindToName("graph-blendperjointnode")	private Menu blendPerJointNodeMenu;
	@BindToName("graph-multitracknode")	private Menu multiTrackNodeMenu;
	@BindToName("graph-transitionnode")	private Menu transitionNodeMenu;
	@BindToName("graph-switchnode")	private Menu switchNodeMenu;
	@BindToName("graph-randomnode")	private Menu randomNodeMenu;
	@BindToName("graph-postureoffsetnode")	private Menu postureOffsetNodeMenu;
	@BindToName("graph-state")	private Menu stateMenu;

	// -- modifiers -------------------------------------------------------------------------------------------------

	public final void init (App tool, Model model, AnimGraph animGraph, ChangeEventListener changeEventListener) {
		this.tool = tool;
		this.model = model;
		// post is inherited from the base panel and receives the change events.
		this.post = changeEventListener;
		
		// The track editor is first given no timeline and no nodes; setGraph then re-initialises
		// it through updateTrackEditor.
		trackEditor.init(tool, null, null);		
		setGraph(animGraph);
		updateAnims();
	}
	
	private void setGraph (AnimGraph animGraph) {
		// The full rebuild happens only when a different graph object is passed, but the context
		// update below runs in every case, so calling again with the same graph still re-attaches
		// it to the model.
		if (this.animGraph != animGraph) {
			this.animGraph = animGraph;

			if (animGraph != null) {
				animGraph.getTimeline().setDuration(-1);
			}
			exportMenu.setEnabled(animGraph != null);
			
			((GraphRootWidget)graphRoot).init(this, animGraph);
			paramsPanel.init(this, animGraph);
			
			// Widgets are synced before connections, and updateTrackEditor reads the freshly
			// synced child widgets, so this order matters.
			syncWidgets();
			syncConnections();
			updateTrackEditor();
			
			setGraphConfigAuto();
		}
		
		if (model != null && animGraph != null) {
			// update context
			model.getAnimationContext().setAnimGraph(animGraph);
			updateTrackEditor();
		}
	}
	
	@Override
	public void update (UI ui, long deltaMs) {
		super.update(ui, deltaMs);

		// Nothing is advanced while the panel or any ancestor is hidden, or while no graph is set.
		if (isVisibleHerited() == false || this.animGraph == null) {
			return;
		}
		
		// Only when there is no model does this panel update the graph, and it passes the null
		// model through.
		if (this.model == null) {
			this.animGraph.update(this.model, deltaMs);
		}
		
		trackEditor.updateTime();
	}
	
	/**
	 * Export and import are shown or hidden here; the export item's enabled state is driven
	 * separately by setGraph.
	 */
	public final void setEnableExport (boolean value) {
		exportMenu.setVisible(value);
	}

	public final void setEnableImport (boolean value) {
		importMenu.setVisible(value);
	}
	
	@Override
	protected HashSet<GraphNode> listRootNodes () {
		final HashSet<GraphNode> nodes = new HashSet<GraphNode>();
		if (this.animGraph != null) {
			nodes.add(this.animGraph.getKeyFrameNode());
			nodes.add(this.animGraph.getSkeletonGraph());
			nodes.add(this.animGraph.getMorphGraph());
		}
		return nodes;
	}

	@Override
	protected final GraphNodeAdapter createGraphNode (GraphNode graphNode) {
		return new GraphNodeAdapter(graphNode);
	}
	
	@Override
	protected final GraphNodeWidget createNodeWidget (GraphNode graphNode) {
		return new GraphNodeWidget(this, createGraphNode(graphNode));
	}

	@Override
	protected final void removeNode (GraphNode node) {
		super.removeNode(node);
		// Only removing an AnimNode changes the node list the track editor shows.
		if (node instanceof AnimNode) {
			updateTrackEditor();
		}
	}
	
	@Override
	protected final boolean checkConsistent (GraphIoWidget<GraphNode> w0, GraphIoWidget<GraphNode> w1) {
		if (w0 == null || w1 == null) return false;
		boolean result = false;

		if (w0 instanceof GraphRootWidget.GraphKeyframeInNodeWidget) {
			if (w1 instanceof GraphOutWidget) {
				GraphOutWidget inputAdapter = (GraphOutWidget)w1;
				if (inputAdapter.getNodeWidget().getNode() instanceof AnimNode) {
					result = true;
				}
			}
		} else if (w0 instanceof GraphRootWidget.GraphSkelInNodeWidget) {
			result = (w1 instanceof GraphOutWidget);
		} else if (w0 instanceof GraphRootWidget.GraphMorphInNodeWidget) {
			result = (w1 instanceof GraphOutWidget);
		} else if (w0 instanceof GraphInWidget) {
			if (w1 instanceof GraphOutWidget) {
				GraphInWidget inputAdapter0 = (GraphInWidget)w0;
				GraphOutWidget outputAdapter1 = (GraphOutWidget)w1;
				// An input may take an output only from a different node, and only if the link
				// would not close a cycle.
				result = outputAdapter1.getNodeWidget() != inputAdapter0.getNodeWidget() && !detectCycle(inputAdapter0, outputAdapter1);
			}
		} else if (w0 instanceof GraphOutWidget) {
			if (w1 instanceof GraphRootWidget.GraphKeyframeInNodeWidget) {
				GraphOutWidget outputAdapter = (GraphOutWidget)w0;
				if (outputAdapter.getNodeWidget().getNode() instanceof AnimNode) {
					result = true;
				}
			} else if (w1 instanceof GraphRootWidget.GraphSkelInNodeWidget || w1 instanceof GraphRootWidget.GraphMorphInNodeWidget) {
				result = true;
			} else if (w1 instanceof GraphInWidget) {
				GraphInWidget inputAdapter1 = (GraphInWidget)w1;
				GraphOutWidget outputAdapter0 = (GraphOutWidget)w0;
				result = inputAdapter1.getNodeWidget() != outputAdapter0.getNodeWidget() && !detectCycle(inputAdapter1, outputAdapter0);
			}
		} else {
			// When w0 is none of the known kinds, any known kind of w1 is accepted.
			result = w1 instanceof GraphRootWidget.GraphKeyframeInNodeWidget 
					|| w1 instanceof GraphRootWidget.GraphSkelInNodeWidget
					|| w1 instanceof GraphRootWidget.GraphMorphInNodeWidget
					|| w1 instanceof GraphInWidget
					|| w1 instanceof GraphOutWidget;
		}
		return result;
	}

	@Override
	protected final boolean connect (GraphIoWidget<GraphNode> w0, GraphIoWidget<GraphNode> w1) {
		// node to node (else)
		// root to node (root-in)
		// root to null (root-out)

		final GraphInWidget wIn = (GraphInWidget)(w0 instanceof GraphInWidget ? w0 : (w1 instanceof GraphInWidget ? w1 : null));
		final GraphOutWidget wOut = (GraphOutWidget)(w0 instanceof GraphOutWidget ? w0 : (w1 instanceof GraphOutWidget ? w1 : null));
		final GraphRootWidget.GraphKeyframeInNodeWidget wKeyframe = (GraphRootWidget.GraphKeyframeInNodeWidget) 
				(w0 instanceof GraphRootWidget.GraphKeyframeInNodeWidget ? w0 : (w1 instanceof GraphRootWidget.GraphKeyframeInNodeWidget ? w1 : null));
		final GraphRootWidget.GraphSkelInNodeWidget wSkel = (GraphRootWidget.GraphSkelInNodeWidget) 
				(w0 instanceof GraphRootWidget.GraphSkelInNodeWidget ? w0 : (w1 instanceof GraphRootWidget.GraphSkelInNodeWidget ? w1 : null));
		final GraphRootWidget.GraphMorphInNodeWidget wMorph = (GraphRootWidget.GraphMorphInNodeWidget) 
				(w0 instanceof GraphRootWidget.GraphMorphInNodeWidget ? w0 : (w1 instanceof GraphRootWidget.GraphMorphInNodeWidget ? w1 : null));

		boolean result = false;
		final AnimGraph graph = this.animGraph;

		if (wIn != null) {
			// ---------------------------------------------------------------------------------------------------
			// input connection (only if connecting to node in)

			// side node: output is not always available

			if (!detectCycle(wIn, wOut)) {
				final int inIndex = wIn.getIndex();
				final GraphNode inNode = (GraphNode)wIn.getNodeWidget().getNode();
				// wOut is null when an input is dropped on empty space; outNode is then null and
				// the input is cleared.
				final GraphNode outNode = wOut != null ? (GraphNode)wOut.getNodeWidget().getNode() : null;
				// True when the input differs from the target, so a drag that changes nothing
				// records no change.
				final boolean connected = inNode.getInput(inIndex) != outNode;

				if (connected) {
					beforeChange();

					inNode.setInput(inIndex, outNode);
					result = true;
				}
			}
		} else if (wOut != null) {
			// ---------------------------------------------------------------------------------------------------
			// output connection (only if connecting to node out)

			// side node: input is not always available

			final GraphNode outNode = (GraphNode)wOut.getNodeWidget().getNode();
			
			// An output dropped on no root slot is cut from every input that refers to it;
			// beforeChange runs once, and only if at least one such link exists.
			if (wKeyframe == null && wSkel == null && wMorph == null) {
				// drag node to "null"
				Array<GraphInWidget> list = findConnectionParent(wOut);
				if (list.isEmpty() == false) {
					// check connection exists
					boolean exists = false;
					for (GraphInWidget wNodeIn : list) {
						if (((GraphNode)wNodeIn.getNodeWidget().getNode()).getInput(wNodeIn.getIndex()) != null) {
							exists = true;
							break;
						}
					}
					// disconnect
					if (exists) {
						beforeChange();
						for (GraphInWidget wNodeIn : list) {
							((GraphNode)wNodeIn.getNodeWidget().getNode()).setInput(wNodeIn.getIndex(), null);
						}
						result = true;
					}
				}
			} 

			// node to root
			if (wKeyframe != null) {
				// A non-AnimNode output dropped on the keyframe slot gives null, which clears the
				// keyframe node.
				final AnimNode outAnimNode = (outNode instanceof AnimNode ? (AnimNode)outNode : null);
				if (graph.getKeyFrameNode() != outAnimNode) {
					beforeChange();
					graph.setKeyFrameNode((AnimNode)outAnimNode);
					result = true;
				}
			} else if (wSkel != null) {

				if (graph.getSkeletonGraph() != outNode) {
					beforeChange();
					graph.setSkeletonGraph((GraphNode)outNode);
					result = true;
				}
			} else if (wMorph != null) {

				if (graph.getMorphGraph() != outNode) {
					beforeChange();
					graph.setMorphGraph((GraphNode)wOut.getNodeWidget().getNode());
					result = true;
				}
			} else {
				// remove from root

				if (graph.getKeyFrameNode() == wOut.getNodeWidget().getNode() && graph.getKeyFrameNode() != null) {
					beforeChange();
					graph.setKeyFrameNode(null);
					result = true;
				}
				if (graph.getSkeletonGraph() == wOut.getNodeWidget().getNode() && graph.getSkeletonGraph() != null) {
					beforeChange();
					graph.setSkeletonGraph(null);
					result = true;
				}
				if (graph.getMorphGraph() == wOut.getNodeWidget().getNode() && graph.getMorphGraph() != null) {
					beforeChange();
					graph.setMorphGraph(null);
					result = true;
				}
			}
		} else {
			// connect root to null
			if (wKeyframe != null) {
				// Neither an input nor an output was involved, so a root slot dragged to nothing
				// is cleared if set.
				if (graph.getKeyFrameNode() != null) {
					beforeChange();
					graph.setKeyFrameNode(null);
					result = true;
				}
			} else if (wSkel != null) {
				if (graph.getSkeletonGraph() != null) {
					beforeChange();
					graph.setSkeletonGraph(null);
					result = true;
				}
			} else if (wMorph != null) {
				if (graph.getMorphGraph() != null) {
					beforeChange();
					graph.setMorphGraph(null);
					result = true;
				}
			}
		}
		// True only when the graph data was modified.
		return result;
	}

	final void updateTrackEditor () {
		// update nodes
		final Array<AnimNode> animNodes = new Array<AnimNode>();
		// AnimNodes are gathered in child-widget order; with no graph, the timeline passed is
		// null.
		for (int i = 0; i < childNodes.getNumWidgets(); i++) {
			final GraphNodeWidget nodePanel = (GraphNodeWidget)childNodes.getWidget(i);
			GraphNode node = nodePanel.getNode();
			if (node instanceof AnimNode) {
				animNodes.add((AnimNode)node);
			}
		}
		AnimNode[] nodes = new AnimNode[animNodes.size()];
		animNodes.toArray(nodes);

		final Timeline timeline = this.animGraph == null ? null : this.animGraph.getTimeline();
		trackEditor.init(tool, timeline, nodes);
	}
	
	final Model getModel () {
		return this.model;
	}

	public final void updateParams () {
		for (int j = 0; j < childNodes.getNumWidgets(); j++) {
			((GraphNodeWidget)childNodes.getWidget(j)).updateParams();
		}
	}

	public final void updateAnims () {
		// Node widgets receive the list with a leading null entry.
		final Array<Animation> anims = getSkelAnimations(model, true);
		for (int j = 0; j < childNodes.getNumWidgets(); j++) {
			((GraphNodeWidget)childNodes.getWidget(j)).updateAnimations(anims);
		}
	}
	
	/**
	 * With no model the list is empty even if useNull is set; otherwise, e.g. three animations
	 * where the second has no skeleton motion and useNull is true, the result is [null, first,
	 * third].
	 */
	public static Array<Animation> getSkelAnimations (Model model, boolean useNull) {
		final Array<Animation> skelAnims = new Array<Animation>();
		if (model != null) {
			if (useNull) {
				skelAnims.add(null);
			}
			for (int i = 0; i < model.getNumAnimations(); i++) {
				final Animation anim = model.getAnimation(i);
				if (anim.skeletonMotion != null) {
					skelAnims.add(anim);
				}
			}
		}
		return skelAnims;
	}

	/**
	 * Gives a leading null followed by the bind-pose joint names in skeleton order, or an empty
	 * list when there is no model or skeleton.
	 */
	public static Array<String> getJoints (Model model) {
		final Array<String> joints = new Array<String>();
		if (model != null && model.skeleton != null) {
			joints.add(null);
			for (Joint joint : model.skeleton.getBindPose().joints) {
				joints.add(joint.getName());
			}
		}
		return joints;
	}

	// -- widget -------------------------------------------------------------------------------------------------

	@BindAutoInit
	public final void widgetAutoInit () {
		bindTo(this);
		
		animNodeMenu.setTextObject(UiStrings.animNode);
		blendNodeMenu.setTextObject(UiStrings.blendNode);
		blendDirectionalNodeMenu.setTextObject(UiStrings.blendDirectionalNode);
		blendPerJointNodeMenu.setTextObject(UiStrings.blendPerJointNode);
		multiTrackNodeMenu.setTextObject(UiStrings.multitrackNode);
		transitionNodeMenu.setTextObject(UiStrings.transitionNode);
		switchNodeMenu.setTextObject(UiStrings.switchNode);
		randomNodeMenu.setTextObject(UiStrings.randomNode);
		postureOffsetNodeMenu.setTextObject(UiStrings.postureOffsetNode);
		stateMenu.setTextObject(UiStrings.stateNode);
		
		paramsToggle.setTitle(UiStrings.parameters);
		
		exportMenu.setTextObject(UiStrings.export);
		importMenu.setTextObject(UiStrings.import_);
		newGraphMenu.setTextObject(UiStrings.new_);
		// menuBar is inherited from the base panel.
		menuBar.add(createFormatGraphMenu());
		
		// -- listen -------------------------------------------------------------------------------------------------
		
		showHideButton.addChangeListener(event -> {
			trackEditor.setVisible(showHideButton.isSelected());
		});

		// construct

		animNodeMenu.addActionListener(event -> {
			addNode(new AnimNode(), true);
			// Only this menu refreshes the track editor, because only AnimNodes appear there.
			updateTrackEditor();
		});
		blendNodeMenu.addActionListener(event -> {
			addNode(new BlendNode(), true);
		});
		blendDirectionalNodeMenu.addActionListener(event -> {
			addNode(new BlendDirectionalNode(), true);
		});
		blendPerJointNodeMenu.addActionListener(event -> {
			addNode(new BlendPerJointNode(), true);
		});
		multiTrackNodeMenu.addActionListener(event -> {
			addNode(new MultiTrackNode(), true);
		});
		transitionNodeMenu.addActionListener(event -> {
			addNode(new TransitionNode(), true);
		});
		switchNodeMenu.addActionListener(event -> {
			addNode(new SwitchNode(), true);
		});
		randomNodeMenu.addActionListener(event -> {
			addNode(new RandomNode(), true);
		});
		postureOffsetNodeMenu.addActionListener(event -> {
			addNode(new PostureOffsetNode(), true);
		});
		stateMenu.addActionListener(event -> {
			addNode(new StateNode(), true);
		});

		// Export starts disabled; setGraph enables it once a non-null graph is set.
		exportMenu.setEnabled(false);
		exportMenu.addActionListener(event -> {
			AnimGraphLibraryIO io = new AnimGraphLibraryIO("export");
			// The entry is built from the graph current at click time, before the file is chosen.
			io.add(new XmlEntry("default", animGraph));
			final Array<Predicate<File>> filters = getAnimGraphFilters(false);
			
			tool.getHud().browseWithRequest(new Hud.FileRequest(file -> {
				Stream stream = new Stream(file.getPath());
				try {
					// The format comes from the chosen stream, and write errors are shown in the
					// HUD rather than passed on.
					io.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
				} catch (Throwable t) {
					tool.getHud().showError(t);
				}
			}, UiStrings.save, filters));
		});

		importMenu.addActionListener(event -> {
			// With includeAll the combined filter comes first, and filters.get(0) is passed to the
			// browser alongside the list.
			final Array<Predicate<File>> filters = getAnimGraphFilters(true);

			tool.getHud().browseFilteredFiles(file -> {
				Stream stream = new Stream(file.getPath());
				try {
					// only the "default" entry is used
					final AnimGraphLibraryIO libIo = AnimGraphLibraryIO.read(stream);
					final AnimGraph item = (AnimGraph)libIo.find("default");
					// A file without a "default" graph entry leaves the current graph unchanged
					// and shows no error.
					if (item != null) {
						setGraph(item);
					}
				} catch (Throwable t) {
					tool.getHud().showError(t);
				}
			}, filters, filters.get(0), false);
		});

		newGraphMenu.addActionListener(event -> {
			// A new graph object always differs from the current one, so the full rebuild runs.
			setGraph(new AnimGraph());
		});

		// The base panel is initialised only after the bindings, menus and listeners are set up.
		super.parentInit();
	}
	
	/**
	 * With includeAll the result is [anim.json + anim.xml, anim.json, anim.xml]; without it, only
	 * the two single filters.
	 */
	public static Array<Predicate<File>> getAnimGraphFilters (boolean includeAll) {
		final Array<Predicate<File>> filters = new Array<Predicate<File>>();
		
		// merge filters
		if (includeAll) {
			final String[] modelExts = new String[] {"anim.json".toLowerCase(), "anim.xml".toLowerCase()};
			filters.add(new MultiExtensionFilter(modelExts));
		}
		
		// single filter
		filters.add(new ExtensionFilter("anim.json", UiStrings.graphAnimFilex));
		filters.add(new ExtensionFilter("anim.xml", UiStrings.graphAnimFilex));

		return filters;
	}

	@Override
	public App getTool() {
		return tool;
	}

	public AnimGraph getAnimGraph() {
		return animGraph;
	}
	
	public PanelToogle getParamsPanelToogle() {
		return paramsToggle;
	}
}
