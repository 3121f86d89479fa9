/*
 * Edits a material graph in a node-graph panel. It adapts the generic graph editor to
 * MaterialGraph nodes, decides which drag connections are allowed, and applies them to node inputs
 * and to the graph's two root slots, fragment color and position modifier. widgetAutoInit must run
 * before init, because it builds the add-node, import and export menus that setGraph later
 * touches. init then installs a graph, which clears the stored compiler error and resyncs the
 * widgets and connections. A compiler exception stored through setCompilerException is state
 * shared with the error queries, which use it to flag the root slots, nodes or inputs it names.
 */
package ixledex.tool.ui.matgrapheditor;

import app.AppContext;
import app.Strings;
import app.Translatable;
import app.ValidCallback;

import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.component.browser.ExtensionFileFilter;
import ixledex.tool.ui.grapheditor.GraphInWidget;
import ixledex.tool.ui.grapheditor.GraphIoWidget;
import ixledex.tool.ui.grapheditor.GraphOutWidget;
import ixledex.tool.ui.matgrapheditor.GraphRootWidget.GraphColorInNodeWidget;
import ixledex.tool.ui.matgrapheditor.GraphRootWidget.GraphPositionModifierInNodeWidget;

import com.ixledex.io.Stream;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.material.graph.compiler.CompilerException;
import com.ixledex.material.graph.compiler.CompilerInputException;
import com.ixledex.material.graph.compiler.CompilerNodeException;
import com.ixledex.material.graph.nodes.AlphaTest;
import com.ixledex.material.graph.nodes.BuiltInUniform;
import com.ixledex.material.graph.nodes.ColorToNormal;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec2;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.ConstantVec4;
import com.ixledex.material.graph.nodes.CosTime;
import com.ixledex.material.graph.nodes.Cubemap;
import com.ixledex.material.graph.nodes.CustomUniform;
import com.ixledex.material.graph.nodes.FieldConcatenate;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.FieldOp;
import com.ixledex.material.graph.nodes.IntervalMapping;
import com.ixledex.material.graph.nodes.IterativeMapping;
import com.ixledex.material.graph.nodes.MathFunction;
import com.ixledex.material.graph.nodes.ObjectSpaceNormal;
import com.ixledex.material.graph.nodes.Panner;
import com.ixledex.material.graph.nodes.Parallax;
import com.ixledex.material.graph.nodes.ParallaxOcclusion;
import com.ixledex.material.graph.nodes.PerPixelLighting;
import com.ixledex.material.graph.nodes.PerVertexLighting;
import com.ixledex.material.graph.nodes.PixelNormal;
import com.ixledex.material.graph.nodes.PixelPosition;
import com.ixledex.material.graph.nodes.PixelUv;
import com.ixledex.material.graph.nodes.ReliefMapping;
import com.ixledex.material.graph.nodes.SignedDistance;
import com.ixledex.material.graph.nodes.Spheremap;
import com.ixledex.material.graph.nodes.SteepParallax;
import com.ixledex.material.graph.nodes.TangentSpace;
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.TextureCube;
import com.ixledex.material.graph.nodes.ToonLighting;
import com.ixledex.material.graph.nodes.VertexNormal;
import com.ixledex.material.graph.nodes.VertexPixelColor;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.material.graph.nodes.VertexUv;
import com.ixledex.serialize.MaterialGraphLibraryIO;
import com.ixledex.serialize.ModelLibraryIO;
import com.ixledex.serialize.XmlEntry;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.File;
import java.util.HashSet;
import java.util.function.Predicate;

/**
 * The layout comes from the named UI resource, and the generic panel is specialised to GraphNode,
 * so every widget node handled below is cast back to a GraphNode.
 */
@WidgetXml("/ixledex/tool/ui/matgrapheditor/graph-panel.ui.xml")
public class GraphPanel extends ixledex.tool.ui.grapheditor.GraphPanel<GraphNode> {
    /**
     * Application context that supplies the HUD used for file browsing and error display; it stays
     * null until init runs, so any menu action fired before then would fail on it.
     */
    AppContext tool;
    /**
     * Graph being edited; null means no graph, which leaves export disabled and the root set
     * empty.
     */
    private MaterialGraph graph;
    /**
     * Last compilation failure handed in from outside; null means no error, and every error query
     * then answers false.
     */
    private CompilerException compilerException;
    /**
     * Created in widgetAutoInit; setGraph enables it only while a graph is present, and
     * setEnableExport shows or hides it.
     */
    private Menu exportMenu;
    /**
     * Created in widgetAutoInit; visibility is controlled through setEnableImport.
     */
    private Menu importMenu;

    /**
     * Sets tool and listener before setGraph, because setGraph resyncs widgets and may rely on
     * them. It also needs widgetAutoInit to have run already, since setGraph dereferences
     * exportMenu.
     */
    public final void init(AppContext tool, MaterialGraph graph, ixledex.tool.plugin.ui.widget.ChangeListener2 listener) {
        this.tool = tool;
        this.listener = listener;
        setGraph(graph);
    }

    /**
     * Identity check: passing the graph already shown does nothing, so the compiler error and the
     * widgets survive a repeated init with the same graph.
     */
    private void setGraph(MaterialGraph graph) {
        if (this.graph != graph) {
            this.graph = graph;
            // An error from compiling the previous graph is cleared so that it cannot mark nodes
            // of the new one.
            compilerException = null;
            // Export is only meaningful with a graph; a null graph disables the menu but still
            // reinitialises the root widget and resyncs.
            exportMenu.setEnabled(graph != null);
            ((GraphRootWidget) root).init(this, graph);
            // Widgets are synced before connections, so the connection pass sees the node widgets
            // of the new graph.
            syncWidgets();
            syncConnections();
        }
    }

    /**
     * Collects the nodes that feed the two root slots, from which the editor works out what to
     * draw. The set is empty when there is no graph or neither slot is filled. It holds a single
     * entry when the same node drives both slots, since a HashSet drops the duplicate.
     */
    @Override
    protected HashSet<GraphNode> listRootNodes() {
        GraphNode tmp;
        HashSet<GraphNode> rootNodes = new HashSet<>();
        if (graph != null) {
            if ((tmp = graph.getPositionModifier()) != null) {
                rootNodes.add(tmp);
            }
            if ((tmp = graph.getFragColor()) != null) {
                rootNodes.add(tmp);
            }
        }
        return rootNodes;
    }

    /**
     * Wraps a material node in the adapter the generic panel works with; createNodeWidget builds
     * each node widget from it.
     */
    @Override
    protected final GraphNodeAdapter createGraphNode(GraphNode node) {
        return new GraphNodeAdapter(node);
    }

    /**
     * Builds the on-screen widget for a node, tied to this panel and to a fresh adapter for that
     * node.
     */
    @Override
    protected final GraphNodeWidget createNodeWidget(GraphNode node) {
        return new GraphNodeWidget(this, createGraphNode(node));
    }

    /**
     * Applies a finished drag between two endpoints, in either order, to the model and returns
     * whether anything changed. Each role (node input, node output, color root, position root) is
     * found by instanceof on both arguments, and a role not present stays null. beforeChange is
     * called only when a mutation is about to happen, so a drop that leaves the model as it was
     * produces no change notification.
     */
    @Override
    protected boolean connect(GraphIoWidget<GraphNode> a, GraphIoWidget<GraphNode> b) {
        GraphInWidget in = (GraphInWidget) (a instanceof GraphInWidget ? a : b instanceof GraphInWidget ? b : null);
        GraphOutWidget out = (GraphOutWidget) (a instanceof GraphOutWidget ? a : b instanceof GraphOutWidget ? b : null);
        GraphColorInNodeWidget col = (GraphColorInNodeWidget) (a instanceof GraphColorInNodeWidget ? a : b instanceof GraphColorInNodeWidget ? b : null);
        GraphPositionModifierInNodeWidget mod = (GraphPositionModifierInNodeWidget) (a instanceof GraphPositionModifierInNodeWidget ? a : b instanceof GraphPositionModifierInNodeWidget ? b : null);
        // Local copy of the field; the root-slot branches below dereference it without a null
        // check.
        MaterialGraph graph = this.graph;
        boolean changed = false;

        // Input branch: the input gets the dragged output, or null when there is no output, which
        // clears that input.
        if (in != null) {
            // A connection that would close a loop is refused and reports no change.
            if (detectCycle(in, out)) {
                return false;
            }

            int inputIndex = in.getIndex();
            GraphNode inputNode = (GraphNode)in.getNodeWidget().getNode();
            GraphNode outputNode = out != null ? (GraphNode)out.getNodeWidget().getNode() : null;
            // Compares the current source of that input with the new one; reconnecting to the same
            // output, or clearing an input that is already empty, is a no-op.
            if (inputNode.getInput(inputIndex).getConnection() != outputNode) {
                beforeChange();
                if (outputNode == null) {
                    inputNode.connect(inputIndex, null);
                } else {
                    inputNode.connect(inputIndex, outputNode);
                }
                changed = true;
            }
        } else if (out != null) {
            GraphNode outputNode = (GraphNode)out.getNodeWidget().getNode();
            Array<GraphInWidget> parents;
            // An output dropped on no input is detached from the inputs it feeds
            if (col == null && mod == null && !(parents = findConnectionParent(out)).isEmpty()) {
                // Scans for at least one parent whose input object exists before calling
                // beforeChange once, so a whole batch of detaches follows a single change
                // notification.
                boolean hasConn = false;
                for (GraphInWidget u : parents) {
                    if (((GraphNode)u.getNodeWidget().getNode()).getInput(u.getIndex()) != null) {
                        hasConn = true;
                        break;
                    }
                }
                if (hasConn) {
                    beforeChange();
                    for (GraphInWidget u : parents) {
                        ((GraphNode)u.getNodeWidget().getNode()).connect(u.getIndex(), null);
                    }
                    changed = true;
                }
            }

            // Dropping on the color root makes this output the fragment color; when it already is,
            // nothing changes.
            if (col != null) {
                if (graph.getFragColor() != outputNode) {
                    beforeChange();
                    graph.setFragColor(outputNode);
                    changed = true;
                }
            } else if (mod != null) {
                if (graph.getPositionModifier() != outputNode) {
                    beforeChange();
                    graph.setPositionModifier(outputNode);
                    changed = true;
                }
            } else {
                if (graph.getFragColor() == outputNode) {
                    if (graph.getFragColor() != null) {
                        beforeChange();
                        graph.setFragColor(null);
                        changed = true;
                    }
                } else if (graph.getPositionModifier() == outputNode) {
                    if (graph.getPositionModifier() != null) {
                        beforeChange();
                        graph.setPositionModifier(null);
                        changed = true;
                    }
                }
            }
        } else if (col != null) {
            if (graph.getFragColor() != null) {
                beforeChange();
                graph.setFragColor(null);
                changed = true;
            }
        } else if (mod != null) {
            if (graph.getPositionModifier() != null) {
                beforeChange();
                graph.setPositionModifier(null);
                changed = true;
            }
        }

        return changed;
    }

    /**
     * Tells the generic editor whether a pending drag between a and b may be completed; both must
     * be non-null. A root slot accepts only an output, in either order. An input accepts only an
     * output on a different node that would not create a cycle: for example, an output of node N
     * dragged onto an input of N is refused.
     */
    @Override
    protected boolean checkConsistent(GraphIoWidget<GraphNode> a, GraphIoWidget<GraphNode> b) {
        if (a != null && b != null) {
            if (a instanceof GraphColorInNodeWidget) {
                return b instanceof GraphOutWidget;
            }
            if (a instanceof GraphPositionModifierInNodeWidget) {
                return b instanceof GraphOutWidget;
            }
            if (a instanceof GraphInWidget) {
                if (b instanceof GraphOutWidget) {
                    GraphInWidget in = (GraphInWidget) a;
                    GraphOutWidget out = (GraphOutWidget) b;
                    // Same-node links are refused before the cycle test.
                    return out.getNodeWidget() != in.getNodeWidget() && !detectCycle(in, out);
                }

                return false;
            }

            if (a instanceof GraphOutWidget) {
                if (b instanceof GraphColorInNodeWidget) {
                    return true;
                }
                if (b instanceof GraphPositionModifierInNodeWidget) {
                    return true;
                }
                if (b instanceof GraphInWidget) {
                    GraphInWidget in = (GraphInWidget)b;
                    GraphOutWidget out = (GraphOutWidget)a;
                    return in.getNodeWidget() != out.getNodeWidget() && !detectCycle(in, out);
                }

                return false;
            }

            // Reached only when a is none of the four recognised kinds; the drop is then allowed
            // against any recognised endpoint.
            return b instanceof GraphColorInNodeWidget || b instanceof GraphPositionModifierInNodeWidget || b instanceof GraphInWidget || b instanceof GraphOutWidget;
        }

        return false;
    }

    /**
     * True when the stored error is a node error whose node class has the simple name
     * "PositionModifier". Other exception types, and no error at all, give false.
     */
    public boolean isVertexModifierError() {
        if (compilerException == null) {
            return false;
        } else if (compilerException instanceof CompilerNodeException) {
            return ((CompilerNodeException)compilerException).getNode().getClass().getSimpleName().equals("PositionModifier");
        } else {
            return false;
        }
    }

    /**
     * Color errors are recognised by message text rather than by exception type, so any stored
     * exception whose message contains "Color not written" flags the color slot.
     */
    public boolean isFragColorError() {
        if (compilerException == null) {
            return false;
        } else {
            return compilerException.getMessage().contains("Color not written");
        }
    }

    /**
     * An input error flags only the exact node and input index it names. A node-level error flags
     * every input of its node: with a node error on N, both isNodeInputError(N, 0) and
     * isNodeInputError(N, 3) are true.
     */
    public boolean isNodeInputError(GraphNode node, int inputIndex) {
        if (compilerException == null) {
            return false;
        } else {
            if (compilerException instanceof CompilerInputException) {
                CompilerInputException i = (CompilerInputException)compilerException;
                return i.getNode() == node && i.getInputIndex() == inputIndex;
            } else if (compilerException instanceof CompilerNodeException) {
                CompilerNodeException n = (CompilerNodeException)compilerException;
                return n.getNode() == node;
            } else {
                return false;
            }
        }
    }

    /**
     * Input errors are handled by isNodeInputError and give false here; only a node-level error on
     * this exact node instance gives true.
     */
    public boolean isNodeError(GraphNode node) {
        if (compilerException == null) {
            return false;
        } else {
            return compilerException instanceof CompilerInputException ? false : (compilerException instanceof CompilerNodeException ? ((CompilerNodeException)compilerException).getNode() == node : false);
        }
    }

    /**
     * Controls visibility only; whether export is enabled is still decided by setGraph according
     * to whether a graph is present.
     */
    public void setEnableExport(boolean show) {
        exportMenu.setVisible(show);
    }

    public void setEnableImport(boolean show) {
        importMenu.setVisible(show);
    }

    /**
     * Runs when the bound UI is built. It binds this panel's fields to the layout, fills this.menu
     * with the add-node menus, then appends import, export and format entries. parentInit is
     * called last, after the menu is complete.
     */
    @BindAutoInit
    public final void widgetAutoInit() {
        // Binding comes first so that this.menu and the other bound members exist before menus are
        // added to them.
        bindTo(this);

        Menu m = new Menu(Strings.math);
        Menu i = new Menu(Strings.operators);
        // Each math entry creates its node through the MathFunction constant given, not by
        // reflection.
        i.add(this.createFunctionMenu(Strings.add, MathFunction.add));
        i.add(this.createFunctionMenu(Strings.subtract, MathFunction.subtract));
        i.add(this.createFunctionMenu(Strings.multiply, MathFunction.multiply));
        i.add(this.createFunctionMenu(Strings.divide, MathFunction.divide));
        m.add(i);
        i = new Menu(Strings.trigonometry);
        i.add(this.createFunctionMenu(Strings.cos, MathFunction.cos));
        i.add(this.createFunctionMenu(Strings.sin, MathFunction.sin));
        i.add(this.createFunctionMenu(Strings.tan, MathFunction.tan));
        i.add(this.createFunctionMenu(Strings.acos, MathFunction.acos));
        i.add(this.createFunctionMenu(Strings.asin, MathFunction.asin));
        i.add(this.createFunctionMenu(Strings.atan, MathFunction.atan));
        i.add(this.createFunctionMenu(Strings.atan2, MathFunction.atan2));
        i.addSeparator();
        // CosTime is a separate node class and is created by reflection, unlike the function
        // entries above the separator.
        i.add(this.createNodeMenu(Strings.cosTime, CosTime.class));
        m.add(i);
        i = new Menu(Strings.exponential);
        i.add(this.createFunctionMenu(Strings.power, MathFunction.pow));
        i.add(this.createFunctionMenu(Strings.sqrt, MathFunction.sqrt));
        i.add(this.createFunctionMenu(Strings.invSqrt, MathFunction.inversesqrt));
        i.add(this.createFunctionMenu(Strings.exp10, MathFunction.exp));
        i.add(this.createFunctionMenu(Strings.exp2, MathFunction.exp2));
        i.add(this.createFunctionMenu(Strings.log10, MathFunction.log));
        i.add(this.createFunctionMenu(Strings.log2, MathFunction.log2));
        m.add(i);
        i = new Menu(Strings.functions);
        i.add(this.createFunctionMenu(Strings.abs, MathFunction.abs));
        i.add(this.createFunctionMenu(Strings.sign, MathFunction.sign));
        i.add(this.createFunctionMenu(Strings.floor, MathFunction.floor));
        i.add(this.createFunctionMenu(Strings.ceil, MathFunction.ceil));
        i.add(this.createFunctionMenu(Strings.fract, MathFunction.fract));
        i.add(this.createFunctionMenu(Strings.modulo, MathFunction.mod));
        i.add(this.createFunctionMenu(Strings.min, MathFunction.min));
        i.add(this.createFunctionMenu(Strings.max, MathFunction.max));
        i.add(this.createFunctionMenu(Strings.clamp, MathFunction.clamp));
        i.add(this.createFunctionMenu(Strings.mix, MathFunction.mix));
        i.add(this.createFunctionMenu(Strings.step, MathFunction.step));
        i.add(this.createFunctionMenu(Strings.smoothstep, MathFunction.smoothstep));
        m.add(i);
        i = new Menu(Strings.geometric);
        i.add(this.createFunctionMenu(Strings.length, MathFunction.length));
        i.add(this.createFunctionMenu(Strings.distance, MathFunction.distance));
        i.add(this.createFunctionMenu(Strings.dotProduct, MathFunction.dot));
        i.add(this.createFunctionMenu(Strings.crossProduct, MathFunction.cross));
        i.add(this.createFunctionMenu(Strings.normalize, MathFunction.normalize));
        i.add(this.createFunctionMenu(Strings.faceForward, MathFunction.faceforward));
        i.add(this.createFunctionMenu(Strings.reflect, MathFunction.reflect));
        i.add(this.createFunctionMenu(Strings.refract, MathFunction.refract));
        i.addSeparator();
        i.add(this.createFunctionMenu(Strings.refract2, MathFunction.refract2));
        m.add(i);
        this.menu.add(m);
        m = new Menu(Strings.constants);
        // Constants of one to four components, each a separate node class.
        m.add(this.createNodeMenu(Strings.constant1, ConstantFloat.class));
        m.add(this.createNodeMenu(Strings.constant2, ConstantVec2.class));
        m.add(this.createNodeMenu(Strings.constant3, ConstantVec3.class));
        m.add(this.createNodeMenu(Strings.constant4, ConstantVec4.class));
        this.menu.add(m);
        m = new Menu(Strings.uniforms);
        m.add(this.createNodeMenu(Strings.builtInUniform, BuiltInUniform.class));
        m.add(this.createNodeMenu(Strings.customUniform, CustomUniform.class));
        this.menu.add(m);
        m = new Menu(Strings.attributes);
        i = new Menu(Strings.vertexAttributes);
        i.add(this.createNodeMenu(Strings.position, VertexPosition.class));
        i.add(this.createNodeMenu(Strings.normal, VertexNormal.class));
        i.add(this.createNodeMenu(Strings.uv, VertexUv.class));
        // The same VertexPixelColor class backs the color entry in both the vertex and the pixel
        // attribute submenus.
        i.add(this.createNodeMenu(Strings.color, VertexPixelColor.class));
        m.add(i);
        i = new Menu(Strings.pixelAttributes);
        i.add(this.createNodeMenu(Strings.position, PixelPosition.class));
        i.add(this.createNodeMenu(Strings.normal, PixelNormal.class));
        i.add(this.createNodeMenu(Strings.uv, PixelUv.class));
        i.add(this.createNodeMenu(Strings.color, VertexPixelColor.class));
        m.add(i);
        this.menu.add(m);
        m = new Menu(Strings.samplers);
        m.add(this.createNodeMenu(Strings.sampler2d, Texture2d.class));
        m.add(this.createNodeMenu(Strings.samplerCube, TextureCube.class));
        m.add(this.createNodeMenu(Strings.cubemap, Cubemap.class));
        m.add(this.createNodeMenu(Strings.spheremap, Spheremap.class));
        m.addSeparator();
        m.add(this.createNodeMenu(Strings.signedDistance, SignedDistance.class));
        this.menu.add(m);
        i = new Menu(Strings.lighting);
        // Factory entries cover nodes that need constructor arguments: this one builds a built-in
        // uniform for global ambient and gives its output a display name.
        i.add(this.createFactoryMenu(Strings.globalAmbient, () -> {
            BuiltInUniform uniform = new BuiltInUniform(ShaderUniform.BuiltIn.globalAmbient);
            uniform.setOutputName("Global ambient");
            return uniform;
        }));
        i.add(this.createNodeMenu(Strings.perVertexLighting, PerVertexLighting.class));
        i.add(this.createNodeMenu(Strings.perPixelLighting, PerPixelLighting.class));
        i.add(this.createNodeMenu(Strings.toonLighting, ToonLighting.class));
        this.menu.add(i);
        m = new Menu(Strings.parallax);
        m.add(this.createNodeMenu(Strings.parallax, Parallax.class));
        m.add(this.createNodeMenu(Strings.steepParallax, SteepParallax.class));
        m.add(this.createNodeMenu(Strings.reliefMapping, ReliefMapping.class));
        m.add(this.createNodeMenu(Strings.iterativeMapping, IterativeMapping.class));
        m.add(this.createNodeMenu(Strings.intervalMapping, IntervalMapping.class));
        m.add(this.createNodeMenu(Strings.parallaxOcclusion, ParallaxOcclusion.class));
        this.menu.add(m);
        i = new Menu(Strings.transparency);
        i.add(this.createNodeMenu(Strings.alphaTest, AlphaTest.class));
        this.menu.add(i);
        i = new Menu(Strings.time);
        i.add(this.createFactoryMenu(Strings.time, () -> {
            BuiltInUniform uniform = new BuiltInUniform(ShaderUniform.BuiltIn.time);
            uniform.setOutputName("time");
            return uniform;
        }));
        i.add(this.createNodeMenu(Strings.panner, Panner.class));
        this.menu.add(i);
        i = new Menu(Strings.utils);
        i.add(this.createNodeMenu(Strings.fieldGetter, FieldGetter.class));
        // FieldOp factory methods match NodeFactory, so method references can serve as the menu
        // actions.
        i.add(this.createFactoryMenu(Strings.fieldSetter, FieldOp::set));
        i.add(this.createFactoryMenu(Strings.fieldAdd, FieldOp::add));
        i.add(this.createFactoryMenu(Strings.fieldMultiply, FieldOp::multiply));
        i.add(this.createNodeMenu(Strings.fieldConcat, FieldConcatenate.class));
        i.addSeparator();
        i.add(this.createNodeMenu(Strings.colorToNormal, ColorToNormal.class));
        i.add(this.createNodeMenu(Strings.objectSpaceNormal, ObjectSpaceNormal.class));
        i.add(this.createNodeMenu(Strings.tangentSpaceNormal, TangentSpace.class));
        this.menu.add(i);

        // Starts disabled; it becomes usable only once setGraph installs a non-null graph.
        this.exportMenu = new Menu(Strings.export);
        this.exportMenu.setEnabled(false);
        this.exportMenu.addActionListener((event) -> {
            // The current graph is wrapped at click time as the single entry "default" of a
            // library named "export"; import looks up the same entry name.
            MaterialGraphLibraryIO io = new MaterialGraphLibraryIO("export");
            io.add(new XmlEntry("default", this.graph));
            // Saving offers only the two plain extension filters, without the combined filter that
            // also accepts folders.
            Array<Predicate<File>> filters = getMaterialGraphFilters(false);
            this.tool.getHud().showBrowser(new Hud.BrowseRequest(new ValidCallback() {
                private void save(File file) {
                    Stream stream = new Stream(file.getPath());

                    try {
                        // streamToFormat derives the output format from the chosen stream. Any
                        // failure, including one while opening the file, is caught and shown as a
                        // HUD error, so nothing propagates out of the menu action.
                        io.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
                    } catch (Throwable e) {
                        GraphPanel.this.tool.getHud().showError(e);
                    }

                }

                @Override
                public final void onValid(Object valid) {
                    File file = (File)valid;
                    Stream stream = new Stream(file.getPath());

                    try {
                        io.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
                    } catch (Throwable e) {
                        GraphPanel.this.tool.getHud().showError(e);
                    }

                }
            }, Strings.save, filters));
        });
        this.importMenu = new Menu(Strings.import_);
        this.importMenu.addActionListener((event) -> {
            // Loading passes the combined folder-aware filter as the default, since it is first in
            // the list.
            Array<Predicate<File>> filters = getMaterialGraphFilters(true);
            this.tool.getHud().browseFiles(new ValidCallback() {
                private void load(File file) {
                    Stream stream = new Stream(file.getPath());

                    try {
                        MaterialGraph loaded;
                        // If the file has no "default" entry nothing happens. An entry of another
                        // type fails the cast, and the Throwable handler shows that as an error.
                        if ((loaded = (MaterialGraph)MaterialGraphLibraryIO.read(stream).find("default")) != null) {
                            // setGraph replaces the edited graph, clearing the compiler error and
                            // resyncing the view; a loaded graph identical to the current one
                            // changes nothing.
                            GraphPanel.this.setGraph(loaded);
                        }
                    } catch (Throwable e) {
                        GraphPanel.this.tool.getHud().showError(e);
                    }

                }

                @Override
                public final void onValid(Object valid) {
                    File file = (File)valid;
                    Stream stream = new Stream(file.getPath());

                    try {
                        MaterialGraph loaded;
                        if ((loaded = (MaterialGraph)MaterialGraphLibraryIO.read(stream).find("default")) != null) {
                            GraphPanel.this.setGraph(loaded);
                        }
                    } catch (Throwable e) {
                        GraphPanel.this.tool.getHud().showError(e);
                    }

                }
            }, filters, filters.get(0), false);
        });
        // Import, export and graph formatting are grouped after a separator, below the node menus.
        this.menu.addSeparator();
        this.menu.add(this.importMenu);
        this.menu.add(this.exportMenu);
        this.menu.add(this.createFormatGraphMenu());
        super.parentInit();
    }

    /**
     * Adds the same node menus to this.menu again and assigns new import and export menus to the
     * fields, replacing the menus referenced before. Unlike widgetAutoInit, it neither binds nor
     * calls parentInit.
     */
    private void computeLayers() {
        Menu m = new Menu(Strings.math);
        Menu i = new Menu(Strings.operators);
        i.add(this.createFunctionMenu(Strings.add, MathFunction.add));
        i.add(this.createFunctionMenu(Strings.subtract, MathFunction.subtract));
        i.add(this.createFunctionMenu(Strings.multiply, MathFunction.multiply));
        i.add(this.createFunctionMenu(Strings.divide, MathFunction.divide));
        m.add(i);
        i = new Menu(Strings.trigonometry);
        i.add(this.createFunctionMenu(Strings.cos, MathFunction.cos));
        i.add(this.createFunctionMenu(Strings.sin, MathFunction.sin));
        i.add(this.createFunctionMenu(Strings.tan, MathFunction.tan));
        i.add(this.createFunctionMenu(Strings.acos, MathFunction.acos));
        i.add(this.createFunctionMenu(Strings.asin, MathFunction.asin));
        i.add(this.createFunctionMenu(Strings.atan, MathFunction.atan));
        i.add(this.createFunctionMenu(Strings.atan2, MathFunction.atan2));
        i.addSeparator();
        i.add(this.createNodeMenu(Strings.cosTime, CosTime.class));
        m.add(i);
        i = new Menu(Strings.exponential);
        i.add(this.createFunctionMenu(Strings.power, MathFunction.pow));
        i.add(this.createFunctionMenu(Strings.sqrt, MathFunction.sqrt));
        i.add(this.createFunctionMenu(Strings.invSqrt, MathFunction.inversesqrt));
        i.add(this.createFunctionMenu(Strings.exp10, MathFunction.exp));
        i.add(this.createFunctionMenu(Strings.exp2, MathFunction.exp2));
        i.add(this.createFunctionMenu(Strings.log10, MathFunction.log));
        i.add(this.createFunctionMenu(Strings.log2, MathFunction.log2));
        m.add(i);
        i = new Menu(Strings.functions);
        i.add(this.createFunctionMenu(Strings.abs, MathFunction.abs));
        i.add(this.createFunctionMenu(Strings.sign, MathFunction.sign));
        i.add(this.createFunctionMenu(Strings.floor, MathFunction.floor));
        i.add(this.createFunctionMenu(Strings.ceil, MathFunction.ceil));
        i.add(this.createFunctionMenu(Strings.fract, MathFunction.fract));
        i.add(this.createFunctionMenu(Strings.modulo, MathFunction.mod));
        i.add(this.createFunctionMenu(Strings.min, MathFunction.min));
        i.add(this.createFunctionMenu(Strings.max, MathFunction.max));
        i.add(this.createFunctionMenu(Strings.clamp, MathFunction.clamp));
        i.add(this.createFunctionMenu(Strings.mix, MathFunction.mix));
        i.add(this.createFunctionMenu(Strings.step, MathFunction.step));
        i.add(this.createFunctionMenu(Strings.smoothstep, MathFunction.smoothstep));
        m.add(i);
        i = new Menu(Strings.geometric);
        i.add(this.createFunctionMenu(Strings.length, MathFunction.length));
        i.add(this.createFunctionMenu(Strings.distance, MathFunction.distance));
        i.add(this.createFunctionMenu(Strings.dotProduct, MathFunction.dot));
        i.add(this.createFunctionMenu(Strings.crossProduct, MathFunction.cross));
        i.add(this.createFunctionMenu(Strings.normalize, MathFunction.normalize));
        i.add(this.createFunctionMenu(Strings.faceForward, MathFunction.faceforward));
        i.add(this.createFunctionMenu(Strings.reflect, MathFunction.reflect));
        i.add(this.createFunctionMenu(Strings.refract, MathFunction.refract));
        i.addSeparator();
        i.add(this.createFunctionMenu(Strings.refract2, MathFunction.refract2));
        m.add(i);
        this.menu.add(m);
        m = new Menu(Strings.constants);
        m.add(this.createNodeMenu(Strings.constant1, ConstantFloat.class));
        m.add(this.createNodeMenu(Strings.constant2, ConstantVec2.class));
        m.add(this.createNodeMenu(Strings.constant3, ConstantVec3.class));
        m.add(this.createNodeMenu(Strings.constant4, ConstantVec4.class));
        this.menu.add(m);
        m = new Menu(Strings.uniforms);
        m.add(this.createNodeMenu(Strings.builtInUniform, BuiltInUniform.class));
        m.add(this.createNodeMenu(Strings.customUniform, CustomUniform.class));
        this.menu.add(m);
        m = new Menu(Strings.attributes);
        i = new Menu(Strings.vertexAttributes);
        i.add(this.createNodeMenu(Strings.position, VertexPosition.class));
        i.add(this.createNodeMenu(Strings.normal, VertexNormal.class));
        i.add(this.createNodeMenu(Strings.uv, VertexUv.class));
        i.add(this.createNodeMenu(Strings.color, VertexPixelColor.class));
        m.add(i);
        i = new Menu(Strings.pixelAttributes);
        i.add(this.createNodeMenu(Strings.position, PixelPosition.class));
        i.add(this.createNodeMenu(Strings.normal, PixelNormal.class));
        i.add(this.createNodeMenu(Strings.uv, PixelUv.class));
        i.add(this.createNodeMenu(Strings.color, VertexPixelColor.class));
        m.add(i);
        this.menu.add(m);
        m = new Menu(Strings.samplers);
        m.add(this.createNodeMenu(Strings.sampler2d, Texture2d.class));
        m.add(this.createNodeMenu(Strings.samplerCube, TextureCube.class));
        m.add(this.createNodeMenu(Strings.cubemap, Cubemap.class));
        m.add(this.createNodeMenu(Strings.spheremap, Spheremap.class));
        m.addSeparator();
        m.add(this.createNodeMenu(Strings.signedDistance, SignedDistance.class));
        this.menu.add(m);
        i = new Menu(Strings.lighting);
        i.add(this.createFactoryMenu(Strings.globalAmbient, () -> {
            BuiltInUniform uniform = new BuiltInUniform(ShaderUniform.BuiltIn.globalAmbient);
            uniform.setOutputName("Global ambient");
            return uniform;
        }));
        i.add(this.createNodeMenu(Strings.perVertexLighting, PerVertexLighting.class));
        i.add(this.createNodeMenu(Strings.perPixelLighting, PerPixelLighting.class));
        i.add(this.createNodeMenu(Strings.toonLighting, ToonLighting.class));
        this.menu.add(i);
        m = new Menu(Strings.parallax);
        m.add(this.createNodeMenu(Strings.parallax, Parallax.class));
        m.add(this.createNodeMenu(Strings.steepParallax, SteepParallax.class));
        m.add(this.createNodeMenu(Strings.reliefMapping, ReliefMapping.class));
        m.add(this.createNodeMenu(Strings.iterativeMapping, IterativeMapping.class));
        m.add(this.createNodeMenu(Strings.intervalMapping, IntervalMapping.class));
        m.add(this.createNodeMenu(Strings.parallaxOcclusion, ParallaxOcclusion.class));
        this.menu.add(m);
        i = new Menu(Strings.transparency);
        i.add(this.createNodeMenu(Strings.alphaTest, AlphaTest.class));
        this.menu.add(i);
        i = new Menu(Strings.time);
        i.add(this.createFactoryMenu(Strings.time, () -> {
            BuiltInUniform uniform = new BuiltInUniform(ShaderUniform.BuiltIn.time);
            uniform.setOutputName("time");
            return uniform;
        }));
        i.add(this.createNodeMenu(Strings.panner, Panner.class));
        this.menu.add(i);
        i = new Menu(Strings.utils);
        i.add(this.createNodeMenu(Strings.fieldGetter, FieldGetter.class));
        i.add(this.createFactoryMenu(Strings.fieldSetter, FieldOp::set));
        i.add(this.createFactoryMenu(Strings.fieldAdd, FieldOp::add));
        i.add(this.createFactoryMenu(Strings.fieldMultiply, FieldOp::multiply));
        i.add(this.createNodeMenu(Strings.fieldConcat, FieldConcatenate.class));
        i.addSeparator();
        i.add(this.createNodeMenu(Strings.colorToNormal, ColorToNormal.class));
        i.add(this.createNodeMenu(Strings.objectSpaceNormal, ObjectSpaceNormal.class));
        i.add(this.createNodeMenu(Strings.tangentSpaceNormal, TangentSpace.class));
        this.menu.add(i);
        // Reassigning the field points setGraph and setEnableExport at this new menu instance; any
        // export menu added earlier stays in this.menu.
        this.exportMenu = new Menu(Strings.export);
        this.exportMenu.setEnabled(false);
        this.exportMenu.addActionListener((event) -> {
            MaterialGraphLibraryIO io = new MaterialGraphLibraryIO("export");
            io.add(new XmlEntry("default", this.graph));
            Array<Predicate<File>> filters = getMaterialGraphFilters(false);
            this.tool.getHud().showBrowser(new Hud.BrowseRequest(new ValidCallback() {
                private void save(File file) {
                    Stream stream = new Stream(file.getPath());

                    try {
                        io.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
                    } catch (Throwable e) {
                        GraphPanel.this.tool.getHud().showError(e);
                    }

                }

                @Override
                public final void onValid(Object valid) {
                    File file = (File)valid;
                    Stream stream = new Stream(file.getPath());

                    try {
                        io.write(stream.openOut(), ModelLibraryIO.streamToFormat(stream));
                    } catch (Throwable e) {
                        GraphPanel.this.tool.getHud().showError(e);
                    }

                }
            }, Strings.save, filters));
        });
        this.importMenu = new Menu(Strings.import_);
        this.importMenu.addActionListener((event) -> {
            Array<Predicate<File>> filters = getMaterialGraphFilters(true);
            this.tool.getHud().browseFiles(new ValidCallback() {
                private void load(File file) {
                    Stream stream = new Stream(file.getPath());

                    try {
                        MaterialGraph loaded;
                        if ((loaded = (MaterialGraph)MaterialGraphLibraryIO.read(stream).find("default")) != null) {
                            GraphPanel.this.setGraph(loaded);
                        }
                    } catch (Throwable e) {
                        GraphPanel.this.tool.getHud().showError(e);
                    }

                }

                @Override
                public final void onValid(Object valid) {
                    File file = (File)valid;
                    Stream stream = new Stream(file.getPath());

                    try {
                        MaterialGraph loaded;
                        if ((loaded = (MaterialGraph)MaterialGraphLibraryIO.read(stream).find("default")) != null) {
                            GraphPanel.this.setGraph(loaded);
                        }
                    } catch (Throwable e) {
                        GraphPanel.this.tool.getHud().showError(e);
                    }

                }
            }, filters, filters.get(0), false);
        });
        this.menu.addSeparator();
        this.menu.add(this.importMenu);
        this.menu.add(this.exportMenu);
        this.menu.add(this.createFormatGraphMenu());
    }

    /**
     * Menu entry that creates a node by reflection through the class's no-argument constructor and
     * adds it to the panel. A class without an accessible no-argument constructor throws, and the
     * error is shown on the HUD instead of escaping the listener.
     */
    private Menu createNodeMenu(Translatable label, Class<? extends GraphNode> klass) {
        Menu m = new Menu(label);
        m.addActionListener((event) -> {
            try {
                this.addNode((GraphNode) klass.newInstance(), true);
            } catch (Throwable e) {
                this.tool.getHud().showError(e);
            }

        });
        return m;
    }

    /**
     * Menu entry that adds a node built by the given math function when clicked; creation errors
     * go to the HUD.
     */
    private Menu createFunctionMenu(Translatable label, MathFunction f) {
        Menu m = new Menu(label);
        m.addActionListener((event) -> {
            try {
                this.addNode(f.create(), true);
            } catch (Throwable e) {
                this.tool.getHud().showError(e);
            }

        });
        return m;
    }

    /**
     * Menu entry for nodes needing setup beyond construction; the factory runs anew on each click,
     * so every click adds a fresh node.
     */
    private Menu createFactoryMenu(Translatable label, NodeFactory factory) {
        Menu m = new Menu(label);
        m.addActionListener((event) -> {
            try {
                this.addNode(factory.create(), true);
            } catch (Throwable e) {
                this.tool.getHud().showError(e);
            }

        });
        return m;
    }

    /**
     * Builds the file filters for material graph files. With includeFolders it returns three
     * filters, the first being a combined one that accepts directories and either extension;
     * without it, only the two single-extension filters.
     */
    public static Array<Predicate<File>> getMaterialGraphFilters(boolean includeFolders) {
        Array<Predicate<File>> filters = new Array();
        if (includeFolders) {
            String[] extensions = new String[]{"material.json".toLowerCase(), "material.xml".toLowerCase()};
            filters.add(new Predicate<File>() {
                @Override
                public final String toString() {
                    // Joins the extensions with commas, giving "material.json,material.xml", and
                    // inserts the result into the localised description.
                    String s = "";
                    for (String extension : extensions) {
                        if (s.length() > 0) {
                            s = s + ",";
                        }
                        s = s + extension;
                    }

                    return Strings.supportedMaterialGraphs.format(new Object[]{s});
                }

                private boolean accepts(File file) {
                    if (file.isDirectory()) {
                        return true;
                    } else {
                        String name = file.getName();
                        for (String extension : extensions) {
                            if (name.endsWith("." + extension)) {
                                return true;
                            }
                        }

                        return false;
                    }
                }

                @Override
                public final boolean test(File file) {
                    // Directories always pass so the browser can be navigated. A file passes when
                    // its name ends with a dot plus an extension: "wood.material.xml" passes,
                    // "wood.xml" does not. endsWith is case-sensitive, so "WOOD.MATERIAL.JSON" is
                    // rejected.
                    if (file.isDirectory()) {
                        return true;
                    } else {
                        String name = file.getName();
                        for (String extension : extensions) {
                            if (name.endsWith("." + extension)) {
                                return true;
                            }
                        }

                        return false;
                    }
                }
            });
        }

        // Added in both modes; both filters use the same description text.
        filters.add(new ExtensionFileFilter("material.json", Strings.graphMaterialFilex));
        filters.add(new ExtensionFileFilter("material.xml", Strings.graphMaterialFilex));
        return filters;
    }

    @Override
    public AppContext getTool() {
        return this.tool;
    }

    /**
     * Only stores the exception; the error queries read it on their next call, and setGraph clears
     * it when the graph changes.
     */
    public void setCompilerException(CompilerException exception) {
        this.compilerException = exception;
    }

    public CompilerException getCompilerException() {
        return this.compilerException;
    }

    /**
     * One-method factory used by createFactoryMenu; lambdas and method references such as
     * FieldOp::set implement it.
     */
    interface NodeFactory {
        GraphNode create();
    }
}
