/*
 * Editor panel for one animation graph: it hosts a widget per node, lets the user add nodes from
 * menus, link inputs to outputs, and create, import or export graphs. init stores the context and
 * model, then setGraph installs the graph, rebuilds the root widget, parameter panel, node widgets
 * and connections, and gives the graph to the model's animation context. checkConsistent decides
 * which connector pairs may link, and connect applies a link either to a node input slot or to one
 * of the graph's three roots (keyframe, skeleton, morph). computeLayers keeps the track editor's
 * AnimNode list and timeline in step with the current nodes.
 */
package ixledex.tool.ui.animeditor;

import app.AppContext;
import app.Strings;

import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.component.browser.ExtensionFileFilter;
import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.PanelToogle;
import ixledex.tool.ui.animeditor.GraphRootWidget.GraphKeyframeInNodeWidget;
import ixledex.tool.ui.animeditor.GraphRootWidget.GraphMorphInNodeWidget;
import ixledex.tool.ui.animeditor.GraphRootWidget.GraphSkelInNodeWidget;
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

/**
 * Shows animation graph
 *
 */
@WidgetXml("/ixledex/tool/ui/animeditor/graph-panel.ui.xml")
public class GraphPanel extends ixledex.tool.ui.grapheditor.GraphPanel<GraphNode> {
	/**
	 * Application context supplying the HUD used for file dialogs and error display; null until
	 * init runs.
	 */
	private AppContext tool;
	/**
	 * Model whose skeleton animations fill the node selectors and whose animation context receives
	 * the graph; may be null, in which case update steps the graph itself.
	 */
	private Model model;
	/**
	 * Graph being edited; null means no graph, which keeps export disabled and leaves the root
	 * widget without input connectors.
	 */
	private AnimGraph animGraph;

	@BindToName("graph-params")
	private ParamsPanel paramsPanel;
	@BindToName("graph-paramstoogle")
	private PanelToogle paramsPanelToogle;
	@BindToName("graph-showhide")
	private SelectButton showHideButton;
	/**
	 * Track editor showing the graph's AnimNodes as layers against the graph timeline; refreshed
	 * by computeLayers.
	 */
	@BindToName("graph-trackeditor")
	private TrackEditorPanel trackEditorPanel;

	/**
	 * Enabled only while a graph is installed; its visibility is set separately through
	 * setEnableExport.
	 */
	@BindToName("graph-exportxml")
	private Menu exportXmlMenu;
	@BindToName("graph-importxml")
	private Menu importXmlMenu;
	@BindToName("graph-newgraph")
	private Menu newGraphMenu;

	@BindToName("graph-animnode")
	private Menu animNodeMenu;
	@BindToName("graph-blendnode")
	private Menu blendNodeMenu;
	@BindToName("graph-blenddirectionalnode")
	private Menu blendDirectionalNodeMenu;
	@BindToName("graph-blendperjointnode")
	private Menu blendPerJointNodeMenu;
	@BindToName("graph-multitracknode")
	private Menu multiTrackNodeMenu;
	@BindToName("graph-transitionnode")
	private Menu transitionNodeMenu;
	@BindToName("graph-switchnode")
	private Menu switchNodeMenu;
	@BindToName("graph-randomnode")
	private Menu randomNodeMenu;
	@BindToName("graph-postureoffsetnode")
	private Menu postureOffsetNodeMenu;
	@BindToName("graph-state")
	private Menu stateNodeMenu;

	/**
	 * @param tool AppContext
	 * @param model Model
	 * @param animGraph AnimGraph
	 * @param listener ChangeListener2
	 */
	public final void init(AppContext tool, Model model, AnimGraph animGraph, ChangeListener2 listener) {
		// The track editor is first initialised empty, with no timeline and no layers; setGraph
		// then fills it through computeLayers, and updateAnims pushes the model's skeleton
		// animations into every node widget.
		this.tool = tool;
		this.model = model;
		this.listener = listener;

		// init widgets
		this.trackEditorPanel.init(tool, null, null);

		// set anim graph
		this.setGraph(animGraph);

		// update UI
		this.updateAnims();
	}
	/**
	 * Installs a graph and rebuilds everything derived from it; the rebuild is skipped when the
	 * same graph is passed again, but the model binding at the end still runs in that case.
	 */
	private void setGraph(AnimGraph animGraph) {
		if (this.animGraph != animGraph) {
			this.animGraph = animGraph;
			if (animGraph != null) {
				// Duration is reset on each newly installed graph before the widgets and track
				// editor read its timeline.
				animGraph.getTimeline().setDuration(-1.0);
			}

			this.exportXmlMenu.setEnabled(animGraph != null);
			((GraphRootWidget)this.root).init(this, animGraph);
			this.paramsPanel.init(this, animGraph);
			// computeLayers reads the node widgets, so it runs after syncWidgets has rebuilt them.
			this.syncWidgets();
			this.syncConnections();
			this.computeLayers();
			this.setGraphConfigAuto();
		}
		// Runs even when the graph is unchanged, and computeLayers is called again once the
		// model's animation context holds the graph.
		if (this.model != null && animGraph != null) {
			this.model.getAnimationContext().setAnimGraph(animGraph);
			this.computeLayers();
		}
	}

	/**
	 * Each frame, while the panel is visible and has a graph, refreshes the track editor's time
	 * display; the graph is stepped here only when no model is set, so the model argument passed
	 * is null.
	 */
	@Override
	public void update(UI ui, long deltaMS) {
		super.update(ui, deltaMS);
		if (this.isVisibleHerited() && this.animGraph != null) {
			// update animation
			if (this.model == null) {
				this.animGraph.update(this.model, deltaMS);
			}

			// update editor
			this.trackEditorPanel.updateTime();
		}
	}

	/**
	 * Shows or hides the export entry; this is independent of the enabled state that setGraph
	 * controls.
	 */
	public final void setEnableExport(boolean exp) {
		this.exportXmlMenu.setVisible(exp);
	}

	public final void setEnableImport(boolean imp) {
		this.importXmlMenu.setVisible(imp);
	}

	/**
	 * Collects the nodes attached to the three graph roots. A node feeding several roots appears
	 * once, the set holds null when a root is unlinked, and it is empty when there is no graph.
	 */
	@Override
	protected HashSet<GraphNode> listRootNodes() {
		final HashSet<GraphNode> set = new HashSet<>();
		if (this.animGraph != null) {
			set.add(this.animGraph.getKeyFrameNode());
			set.add(this.animGraph.getSkeletonGraph());
			set.add(this.animGraph.getMorphGraph());
		}
		return set;
	}

	// creates a GraphNode for GraphNodeWidget
	@Override
	protected final GraphNodeAdapter createGraphNode(GraphNode node) {
		return new GraphNodeAdapter(node);
	}

	// create GraphNodeWidget's
	@Override
	protected final GraphNodeWidget createNodeWidget(GraphNode node) {
		return new GraphNodeWidget(this, this.createGraphNode(node));
	}

	@Override
	protected final void removeNode(GraphNode node) {
		// remove node
		super.removeNode(node);

		// Only AnimNodes appear in the track editor, so removing any other node kind needs no
		// layer refresh.
		if (node instanceof AnimNode) {
			this.computeLayers();
		}
	}

	/**
	 * Decides whether two connectors may be linked, testing each argument as either end. The
	 * keyframe root accepts only outputs of AnimNodes, the skeleton and morph roots accept any
	 * node output, and a node input accepts an output of a different node when detectCycle reports
	 * no cycle. Two outputs, two inputs, or a root with a node input never pair; when out is none
	 * of the known kinds, any known kind of in is accepted.
	 */
	@Override
	protected final boolean checkConsistent(GraphIoWidget<GraphNode> out, GraphIoWidget<GraphNode> in) {
		if (out == null || in == null) {
			return false;
		}

		if (out instanceof GraphKeyframeInNodeWidget) {
			return in instanceof GraphOutWidget && ((GraphOutWidget)in).getNodeWidget().getNode() instanceof AnimNode;
		} else if (out instanceof GraphSkelInNodeWidget) {
			return in instanceof GraphOutWidget;
		} else if (out instanceof GraphMorphInNodeWidget) {
			return in instanceof GraphOutWidget;
		} else if (out instanceof GraphInWidget) {
			return (in instanceof GraphOutWidget) && (((GraphOutWidget)in).getNodeWidget() != ((GraphInWidget)out).getNodeWidget()) && !this.detectCycle((GraphInWidget)out, (GraphOutWidget)in);
		} else if (out instanceof GraphOutWidget) {
			if (in instanceof GraphKeyframeInNodeWidget) {
				return ((GraphOutWidget)out).getNodeWidget().getNode() instanceof AnimNode;
			} else if (in instanceof GraphSkelInNodeWidget) {
				return true;
			} else if (in instanceof GraphMorphInNodeWidget) {
				return true;
			} else if (in instanceof GraphInWidget) {
				return (((GraphInWidget)in).getNodeWidget() != ((GraphOutWidget)out).getNodeWidget()) && !this.detectCycle((GraphInWidget)in, (GraphOutWidget)out);
			} else {
				return false;
			}
		} else {
			return (in instanceof GraphKeyframeInNodeWidget) || (in instanceof GraphSkelInNodeWidget) || (in instanceof GraphMorphInNodeWidget) || in instanceof GraphInWidget || in instanceof GraphOutWidget;
		}
	}

	/**
	 * Applies a link and returns whether the graph changed; beforeChange is called before each
	 * mutation. Argument order does not matter, since each role is taken from whichever argument
	 * has that type. A missing partner clears: an input alone has its slot set to null, and a root
	 * alone is unlinked.
	 */
	@Override
	/*
	This creates joint between inputs and outputs entered in some node
	So, if you put some input and output in some node and here we create joints between them and delete old joint
	*/
	protected final boolean connect(GraphIoWidget<GraphNode> widgetA, GraphIoWidget<GraphNode> widgetB) {
		// The branches below test a node input first, then an output, then each root connector on
		// its own.
		GraphInWidget in = widgetA instanceof GraphInWidget ? (GraphInWidget)widgetA : widgetB instanceof GraphInWidget ? (GraphInWidget)widgetB : null;
		GraphOutWidget out = widgetA instanceof GraphOutWidget ? (GraphOutWidget)widgetA : widgetB instanceof GraphOutWidget ? (GraphOutWidget)widgetB : null;
		GraphKeyframeInNodeWidget keyframe = widgetA instanceof GraphKeyframeInNodeWidget ? (GraphKeyframeInNodeWidget)widgetA : widgetB instanceof GraphKeyframeInNodeWidget ? (GraphKeyframeInNodeWidget)widgetB : null;
		GraphSkelInNodeWidget skel = widgetA instanceof GraphSkelInNodeWidget ? (GraphSkelInNodeWidget)widgetA : widgetB instanceof GraphSkelInNodeWidget ? (GraphSkelInNodeWidget)widgetB : null;
		GraphMorphInNodeWidget morph = widgetA instanceof GraphMorphInNodeWidget ? (GraphMorphInNodeWidget)widgetA : widgetB instanceof GraphMorphInNodeWidget ? (GraphMorphInNodeWidget)widgetB : null;
		boolean changed = false;
		AnimGraph animGraph = this.animGraph;

		if (in != null) {
			// The link is skipped entirely when detectCycle reports a cycle; the slot is written
			// only when its source actually differs, so relinking the same pair returns false.
			if (!detectCycle(in, out)) {
				// set node parameter
				int index = in.getIndex();
				GraphNode targetNode = (GraphNode)in.getNodeWidget().getNode();
				GraphNode srcNode = out != null ? (GraphNode)out.getNodeWidget().getNode() : null;
				if (targetNode.getInput(index) != srcNode) {
					this.beforeChange();
					targetNode.setInput(index, srcNode);
					changed = true;
				}
			}
		} else if (out != null) {
			// get node
			GraphNode srcNode = (GraphNode)out.getNodeWidget().getNode();

			// find connection partner
			if (keyframe == null && skel == null && morph == null) {
				// An output dropped onto no root: the inputs findConnectionParent returns for it
				// are all cleared, but only when at least one of them currently holds a source, so
				// nothing is recorded as a change otherwise.
				Array<GraphInWidget> list = this.findConnectionParent(out);
				if (!list.isEmpty()) {
					boolean exists = false;
					for (GraphInWidget con : list) {
						if (((GraphNode)con.getNodeWidget().getNode()).getInput(con.getIndex()) != null) {
							exists = true;
							break;
						}
					}
					if (exists) {
						this.beforeChange();
						for (GraphInWidget con : list) {
							((GraphNode)con.getNodeWidget().getNode()).setInput(con.getIndex(), null);
						}
						changed = true;
					}
				}
			}

			if (keyframe != null) {
				// A non-AnimNode output yields null here, so linking one to the keyframe root
				// unlinks that root instead of failing.
				AnimNode desired = srcNode instanceof AnimNode ? (AnimNode)srcNode : null;
				if (animGraph.getKeyFrameNode() != desired) {
					this.beforeChange();
					animGraph.setKeyFrameNode(desired);
					changed = true;
				}
			} else if (skel != null) {
				if (animGraph.getSkeletonGraph() != srcNode) {
					this.beforeChange();
					animGraph.setSkeletonGraph(srcNode);
					changed = true;
				}
			} else if (morph != null) {
				if (animGraph.getMorphGraph() != srcNode) {
					this.beforeChange();
					animGraph.setMorphGraph((GraphNode)out.getNodeWidget().getNode());
					changed = true;
				}
			} else {
				// check/resolve input links
				if (animGraph.getKeyFrameNode() == out.getNodeWidget().getNode() && animGraph.getKeyFrameNode() != null) {
					// The output was dropped onto no root, so every root this node feeds is
					// detached; each root is checked separately, and the non-null test keeps an
					// empty root from counting as a change.
					this.beforeChange();
					animGraph.setKeyFrameNode(null);
					changed = true;
				}
				if (animGraph.getSkeletonGraph() == out.getNodeWidget().getNode() && animGraph.getSkeletonGraph() != null) {
					this.beforeChange();
					animGraph.setSkeletonGraph(null);
					changed = true;
				}
				if (animGraph.getMorphGraph() == out.getNodeWidget().getNode() && animGraph.getMorphGraph() != null) {
					this.beforeChange();
					animGraph.setMorphGraph(null);
					changed = true;
				}
			}
		} else if (keyframe != null) {
			// Only a root connector was given: that root is unlinked if it currently has a source.
			if (animGraph.getKeyFrameNode() != null) {
				this.beforeChange();
				animGraph.setKeyFrameNode(null);
				changed = true;
			}
		} else if (skel != null) {
			if (animGraph.getSkeletonGraph() != null) {
				this.beforeChange();
				animGraph.setSkeletonGraph(null);
				changed = true;
			}
		} else if (morph != null) {
			if (animGraph.getMorphGraph() != null) {
				this.beforeChange();
				animGraph.setMorphGraph(null);
				changed = true;
			}
		}

		return changed;
	}

	/**
	 * Rebuilds the track editor from scratch: every AnimNode among the current node widgets, in
	 * widget order, is passed with the graph timeline, which is null when there is no graph.
	 * Called after changes that can add or remove AnimNodes.
	 */
	final void computeLayers() {
		// get list of AnimNode
		final Array<AnimNode> array = new Array<>();
		for (int i=0; i < this.nodes.getNumWidgets(); i++) {
			GraphNode node = ((GraphNodeWidget)this.nodes.getWidget(i)).getNode();
			if (node instanceof AnimNode) {
				array.add((AnimNode)node);
			}
		}
		AnimNode[] list = new AnimNode[array.size()];
		array.toArray(list);

		// update TrackEditor
		Timeline timeline = this.animGraph == null ? null : this.animGraph.getTimeline();
		this.trackEditorPanel.init(this.tool, timeline, list);
	}

	/**
	 * Returns the stored model without computing anything.
	 */
	final Model updateSpline() {
		return this.model;
	}

	/**
	 * Refreshes the parameter display of every node widget.
	 */
	public final void updateParams() {
		for (int i=0; i < this.nodes.getNumWidgets(); i++) {
			((GraphNodeWidget)this.nodes.getWidget(i)).updateParams();
		}
	}

	/**
	 * Update selectors
	 */
	public final void updateAnims() {
		// Selectors get a leading null entry, so a node can be left without an animation.
		Array<Animation> anims = getSkelAnimations(this.model, true);
		for (int i=0; i < this.nodes.getNumWidgets(); i++) {
			((GraphNodeWidget)this.nodes.getWidget(i)).updateAnimations(anims);
		}
	}

	/**
	 * @param model Model
	 * @param includeNull boolean
	 * @return Array with skeleton animations
	 */
	public static Array<Animation> getSkelAnimations(Model model, boolean includeNull) {
		// Example: a model with three animations, two of them with skeleton motion, gives [null,
		// A, B] when includeNull is true and [A, B] otherwise; a null model gives an empty array
		// even with includeNull, because the null entry is added only inside the model check.
		Array<Animation> anims = new Array<>();
		if (model != null) {
			if (includeNull) {anims.add(null);}
			for (int i=0; i < model.getNumAnimations(); i++) {
				Animation anim = model.getAnimation(i);
				if (anim.skeletonMotion != null) {
					anims.add(anim);
				}
			}
		}
		return anims;
	}

	/** list joints
	 * @param model Model
	 * @return Array with joints
	 */
	public static Array<String> getJoints(Model model) {
		// The list starts with a null entry, followed by the bind-pose joint names in skeleton
		// order; it is empty when there is no model or no skeleton.
		Array<String> list = new Array<>();
		if (model != null && model.skeleton != null) {
			list.add(null);
			for (Joint j : model.skeleton.getBindPose().joints) {
				list.add(j.getName());
			}
		}
		return list;
	}

	/**
	 * Runs once the named fields are bound: sets localized labels, adds the format menu and wires
	 * every menu action, then calls parentInit last, after all listeners exist.
	 */
	@BindAutoInit
	public final void widgetAutoInit() {
		this.bindTo(this);

		this.animNodeMenu.setTextObject(Strings.animNode);
		this.blendNodeMenu.setTextObject(Strings.blendNode);
		this.blendDirectionalNodeMenu.setTextObject(Strings.blendDirectionalNode);
		this.blendPerJointNodeMenu.setTextObject(Strings.blendPerJointNode);
		this.multiTrackNodeMenu.setTextObject(Strings.multitrackNode);
		this.transitionNodeMenu.setTextObject(Strings.transitionNode);
		this.switchNodeMenu.setTextObject(Strings.switchNode);
		this.randomNodeMenu.setTextObject(Strings.randomNode);
		this.postureOffsetNodeMenu.setTextObject(Strings.postureOffsetNode);
		this.stateNodeMenu.setTextObject(Strings.stateNode);

		this.paramsPanelToogle.setTitle(Strings.parameters);
		this.exportXmlMenu.setTextObject(Strings.export);
		this.importXmlMenu.setTextObject(Strings.import_);
		this.newGraphMenu.setTextObject(Strings.new_);

		// format
		this.menu.add(this.createFormatGraphMenu());

		// listener
		this.showHideButton.addChangeListener((ce) -> {
			this.trackEditorPanel.setVisible(this.showHideButton.isSelected());
		});
		// A new AnimNode adds a track, so layers are recomputed; the other node kinds do not
		// appear in the track editor.
		this.animNodeMenu.addActionListener((ae) -> {
			GraphNode node = new AnimNode();
			this.addNode(node, true);
			this.computeLayers();
		});
		this.blendNodeMenu.addActionListener((ae) -> {
			GraphNode node = new BlendNode();
			this.addNode(node, true);
		});
		this.blendDirectionalNodeMenu.addActionListener((ae) -> {
			GraphNode node = new BlendDirectionalNode();
			this.addNode(node, true);
		});
		this.blendPerJointNodeMenu.addActionListener((ae) -> {
			GraphNode node = new BlendPerJointNode();
			this.addNode(node, true);
		});
		this.multiTrackNodeMenu.addActionListener((ae) -> {
			GraphNode node = new MultiTrackNode();
			this.addNode(node, true);
		});
		this.transitionNodeMenu.addActionListener((ae) -> {
			GraphNode node = new TransitionNode();
			this.addNode(node, true);
		});
		this.switchNodeMenu.addActionListener((ae) -> {
			GraphNode node = new SwitchNode();
			this.addNode(node, true);
		});
		this.randomNodeMenu.addActionListener((ae) -> {
			GraphNode node = new RandomNode();
			this.addNode(node, true);
		});
		this.postureOffsetNodeMenu.addActionListener((ae) -> {
			GraphNode node = new PostureOffsetNode();
			this.addNode(node, true);
		});
		this.stateNodeMenu.addActionListener((ae) -> {
			GraphNode node = new StateNode();
			this.addNode(node, true);
		});

		// Stays disabled until setGraph receives a non-null graph.
		this.exportXmlMenu.setEnabled(false);
		this.exportXmlMenu.addActionListener((ae) -> {
			// The graph is stored under the entry name "default", the same name import looks up.
			// The library is built when the menu is chosen, before a target file is picked.
			AnimGraphLibraryIO libraryIO = new AnimGraphLibraryIO("export");
			libraryIO.add(new XmlEntry("default", this.animGraph));
			final Array<Predicate<File>> filters = getAnimGraphFilters(false);
			this.tool.getHud().showBrowser(new Hud.BrowseRequest((f) -> {
				Stream stream = new Stream(f.getPath());
				try {
					// ModelLibraryIO.streamToFormat picks the output format from the chosen
					// stream; any failure, including IO errors, is shown in the HUD instead of
					// propagating.
					libraryIO.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
				} catch (Throwable ex) {
					this.tool.getHud().showError(ex);
				}
			}, Strings.save, filters));
		});
		this.importXmlMenu.addActionListener((ae) -> {
			// With all set, the first filter accepts both extensions, and it is passed as the
			// initially selected filter.
			final Array<Predicate<File>> filters = getAnimGraphFilters(true);
			this.tool.getHud().browseFiles((f) -> {
				Stream stream = new Stream(f.getPath());
				try {
					// A file without a "default" entry is ignored; an entry of another type fails
					// the cast, and the catch below reports it.
					AnimGraph animGraph = (AnimGraph)AnimGraphLibraryIO.read(stream).find("default");
					if (animGraph != null) {
						this.setGraph(animGraph);
					}
				} catch (Throwable ex) {
					this.tool.getHud().showError(ex);
				}
			}, filters, filters.get(0), false);
		});
		this.newGraphMenu.addActionListener((ae) -> {
			// A fresh graph passes the identity check in setGraph, so all widgets are rebuilt and,
			// if a model is set, the empty graph is attached to it.
			AnimGraph animGraph = new AnimGraph();
			this.setGraph(animGraph);
		});

		super.parentInit();
	}

	/**
	 * @param all boolean
	 * @return Array with predicates
	 */
	public static Array<Predicate<File>> getAnimGraphFilters(boolean all) {
		// With all set, a combined filter for both extensions comes first; the per-extension
		// filters follow in json, xml order. The combined filter matches names by suffix and
		// always accepts directories.
		Array<Predicate<File>> filters = new Array<>();
		if (all) {
			String[] extensions = new String[] {"anim.json".toLowerCase(), "anim.xml".toLowerCase()};
			filters.add(new AnimGraphFileFilter(extensions));
		}
		filters.add(new ExtensionFileFilter("anim.json", Strings.graphAnimFilex));
		filters.add(new ExtensionFileFilter("anim.xml", Strings.graphAnimFilex));
		return filters;
	}

	/**
	 * @return AppContext
	 */
	@Override
	public AppContext getTool() {
		return this.tool;
	}

	/**
	 * @return AnimGraph
	 */
	public AnimGraph getAnimGraph() {return this.animGraph;}

	/**
	 * @return PanelToogle
	 */
	public PanelToogle getParamsPanelToogle() {
		return this.paramsPanelToogle;
	}
}
