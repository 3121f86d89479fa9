/*
 * Builds the editor widget for one node of a material graph: a panel of parameter fields for the
 * node, plus error highlighting on its rings that is refreshed on every update. The constructor
 * anchors the widget at the top left. Each update call first marks the output ring and each input
 * ring active when the owning GraphPanel reports an error for them, then hands over to the base
 * widget. register finds the node's concrete class through a chain of instanceof tests and builds
 * a parameter panel whose widgets start from the node's current values and write each edit
 * straight back into the node, between fireBeforeChange and fireAfterChange.
 */
package ixledex.tool.ui.matgrapheditor;

import app.Strings;

import ixledex.tool.plugin.ui.widget.math.Vec2Field;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.plugin.ui.widget.math.Vec4Field;

import com.ixledex.font.Anchor;
import com.ixledex.material.Map;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.nodes.BuiltInUniform;
import com.ixledex.material.graph.nodes.ConstantFloat;
import com.ixledex.material.graph.nodes.ConstantVec2;
import com.ixledex.material.graph.nodes.ConstantVec3;
import com.ixledex.material.graph.nodes.ConstantVec4;
import com.ixledex.material.graph.nodes.Cubemap;
import com.ixledex.material.graph.nodes.CustomUniform;
import com.ixledex.material.graph.nodes.FieldGetter;
import com.ixledex.material.graph.nodes.FieldOp;
import com.ixledex.material.graph.nodes.IntervalMapping;
import com.ixledex.material.graph.nodes.IterativeMapping;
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
import com.ixledex.material.graph.nodes.Texture2d;
import com.ixledex.material.graph.nodes.TextureCube;
import com.ixledex.material.graph.nodes.ToonLighting;
import com.ixledex.material.graph.nodes.VertexNormal;
import com.ixledex.material.graph.nodes.VertexPixelColor;
import com.ixledex.material.graph.nodes.VertexPosition;
import com.ixledex.material.graph.nodes.VertexUv;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.shader.ShaderPrecision;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.texture.TextureUncompress;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;

/**
 * Widget for GraphNode nodes, built on the generic graph editor widget. The node comes from
 * getNode and the owning panel from the inherited graphPanel field, which getGraphPanel narrows to
 * GraphPanel. outputWidget and getInputWidget are also inherited; this class only sets their
 * active flags.
 */
public class GraphNodeWidget extends ixledex.tool.ui.grapheditor.GraphNodeWidget<GraphNode> {

    /**
     * Error highlighting is recomputed on every call, and node and panel are read fresh each time,
     * so an error reported or cleared since the previous call shows up at once. The flags are set
     * before the base update runs, and tpf is passed on unchanged.
     */
    @Override
    public void update(UI ui,long tpf) {
        final GraphNode node = getNode();
        final GraphPanel graphPanel = getGraphPanel();

        // If the node has an error, the output ring should be highlighted.
        outputWidget.setActive(graphPanel.isNodeError(node));

        // Update whether an input ring should be highlighted based on if it
        // has an error.
        for (int i = 0; i < node.getNumInputs(); i++) {
            // Inputs are numbered 0 to getNumInputs() minus one and each is checked on its own. A
            // node with three inputs and an error only on input 1 lights ring 1 and leaves rings 0
            // and 2 off. Every ring is written on each pass, so a ring whose error has gone is
            // switched back off rather than left lit. A node with no inputs skips the loop and
            // only its output ring is set.
            getInputWidget(i).setActive(graphPanel.isNodeInputError(node, i));
        }

        // The base update is called last, after the output ring and every input ring have their
        // active flags set for this call, so any use it makes of those flags sees the current
        // state.
        super.update(ui,tpf);
    }

    /**
     * Hands the panel and mode to the base widget. The anchor can only be set after that, since
     * Java requires the super call to come first in a constructor.
     */
    public GraphNodeWidget(GraphPanel panel,GraphNodeAdapter mode) {
        super(panel,mode);
        // The location anchor is set once here and is not changed anywhere else in this class.
        setLocationAnchor(Anchor.TopLeft);
    }

    /**
     * Narrows the inherited graphPanel field to GraphPanel, whose isNodeError and isNodeInputError
     * drive the ring highlighting in update. The cast is checked at run time and throws
     * ClassCastException if the field holds any other panel type, so update only works when this
     * widget sits in a GraphPanel.
     */
    private GraphPanel getGraphPanel() {
        return (GraphPanel)graphPanel;
    }

    /**
     * Keeps the base class's popup entries and adds none of its own, so a material node gets the
     * same context menu as the base widget builds.
     */
    @Override
    protected void registerPopupMenu(MenuPopup popup) {
        super.registerPopupMenu(popup);
    }

    /**
     * Builds the parameter panel for the node's concrete class. The instanceof tests run top to
     * bottom and only the first match builds anything. If one node class ever extended another,
     * the subclass would have to be tested before its parent to get its own panel. A node matching
     * no test gets no parameter panel at all. The method is final, so subclasses of this widget
     * cannot replace it.
     */
    @Override
    protected final void register() {

        // The node is read once. Each branch binds it to a typed pattern variable named knode, and
        // every listener made in that branch captures knode, so later edits always go to this same
        // node object.
        final GraphNode node = getNode();

        // constants
        if (node instanceof ConstantFloat knode) {
            // Every branch has the same shape: createParamsPanel, then one registerWidget or
            // registerCheckBox call per parameter, each widget seeded from the node's getter and
            // given a change listener, then registerParamsPanel. The last argument of the register
            // calls counts down from 0 by one per widget, in the order the widgets are added. Here
            // that is 0 for the constant and -1 for precision, and checkboxes share the same
            // sequence as the other widgets.
            Panel panel = createParamsPanel();
            // constant
            TextField field = registerWidget(panel, TextField.class, Strings.constant, 0);
            // Float.toString writes as many digits as needed to tell the value apart from
            // neighbouring floats. So 0.5f shows as "0.5", 2f as "2.0", and 0.0001f as "1.0E-4".
            field.setText(Float.toString(knode.getConstant()));
            // Each listener wraps exactly one setter call in fireBeforeChange and fireAfterChange,
            // so whatever listens to those events sees the node's state on both sides of that
            // single edit. A setter placed outside the pair would change the node without those
            // events around it.
            field.addChangeListener(event -> {
                fireBeforeChange();
                // knode.getConstant() is evaluated when the event fires, not when the field was
                // built. getTextAsFloatOrSet therefore gets the value stored at that moment,
                // including any change made since the panel was registered.
                knode.setConstant(field.getTextAsFloatOrSet(knode.getConstant()));
                fireAfterChange();
            });
            // precision
            ComboBox combo = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            // ShaderPrecision.values() lists every precision constant in declaration order. The
            // node's current precision is then selected, so the box shows the stored value.
            combo.setElements(ShaderPrecision.values());
            combo.setSelectedElement(knode.getPrecision());
            combo.addChangeListener(event -> {
                fireBeforeChange();
                // The selected element comes back as a wider type. The cast to ShaderPrecision
                // holds because the box was filled only with ShaderPrecision values.
                knode.setPrecision((ShaderPrecision) combo.getSelectedElement());
                fireAfterChange();
            });
            // Called only after every widget has been added, so the panel is handed over complete.
            // Each branch ends with this same call.
            registerParamsPanel(panel);
        } else if (node instanceof ConstantVec2 knode) {
            // The Vec2 constant branch follows the float one, with a Vec2Field in place of the
            // text field: the constant at 0 and precision at -1.
            Panel panel = createParamsPanel();
            // constant
            Vec2 pm = new Vec2();
            // pm is a new Vec2 filled through set from the node's constant. The field is therefore
            // handed an object of its own rather than the instance getConstant returned.
            pm.set(knode.getConstant());
            Vec2Field field = registerWidget(panel, Vec2Field.class, Strings.constant, 0);
            // The field is seeded with the copy made just above, never with the node's own
            // constant object.
            field.setVector(pm);
            field.addChangeListener(event -> {
                fireBeforeChange();
                // The field's current vector goes to setConstant on every change, so the node
                // follows each edit made in the field.
                knode.setConstant(field.getVector());
                fireAfterChange();
            });
            // precision
            ComboBox combo = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            combo.setElements(ShaderPrecision.values());
            combo.setSelectedElement(knode.getPrecision());
            combo.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) combo.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof ConstantVec3 knode) {
            // Same layout as the Vec2 branch with three components: a Vec3Field for the constant
            // at 0 and the precision box at -1.
            Panel panel = createParamsPanel();
            // constant
            Vec3 pm = new Vec3();
            // As in the Vec2 branch, the constant is copied into a new Vec3 before the field sees
            // it.
            pm.set(knode.getConstant());
            Vec3Field field = registerWidget(panel, Vec3Field.class, Strings.constant, 0);
            field.setVector(pm);
            field.addChangeListener(event -> {
                fireBeforeChange();
                knode.setConstant(field.getVector());
                fireAfterChange();
            });
            // precision
            ComboBox combo = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            combo.setElements(ShaderPrecision.values());
            combo.setSelectedElement(knode.getPrecision());
            combo.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) combo.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof ConstantVec4 knode) {
            // Four-component version of the same layout, using Vec4 and Vec4Field, with the
            // constant at 0 and precision at -1.
            Panel panel = createParamsPanel();
            // constant
            Vec4 pm = new Vec4();
            // Copied into a new Vec4, for the same reason as in the Vec2 and Vec3 branches.
            pm.set(knode.getConstant());
            Vec4Field field = registerWidget(panel, Vec4Field.class, Strings.constant, 0);
            field.setVector(pm);
            field.addChangeListener(event -> {
                fireBeforeChange();
                knode.setConstant(field.getVector());
                fireAfterChange();
            });
            // precision
            ComboBox combo = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            combo.setElements(ShaderPrecision.values());
            combo.setSelectedElement(knode.getPrecision());
            combo.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) combo.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        }

        // builtins
        else if (node instanceof BuiltInUniform knode) {
            // A single combo box at 0 picks the node's built-in value. This branch has no
            // precision widget.
            Panel panel = createParamsPanel();
            // name
            ComboBox field = registerWidget(panel, ComboBox.class, Strings.name, 0);
            // Every ShaderUniform.BuiltIn constant is listed, in declaration order.
            field.setElements(ShaderUniform.BuiltIn.values());
            // The box is set by element to whatever getBuiltIn returns. The listener casts the
            // chosen element back to ShaderUniform.BuiltIn, which holds because only those values
            // were put in.
            field.setSelectedElement(knode.getBuiltIn());
            field.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBuiltIn((ShaderUniform.BuiltIn) field.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof CustomUniform knode) {
            // Three widgets: the uniform name as free text at 0, the shader type at -1 and the
            // precision at -2.
            Panel panel = createParamsPanel();
            // uniform name
            TextField name = registerWidget(panel, TextField.class, Strings.uniformName, 0);
            name.setText(knode.getUniformName());
            name.addChangeListener(event -> {
                fireBeforeChange();
                // setUniformName receives the text exactly as getText returns it. No trimming,
                // empty check or name check happens here, so an emptied field sends an empty
                // string to the node.
                knode.setUniformName(name.getText());
                fireAfterChange();
            });
            // type
            ComboBox type = registerWidget(panel, ComboBox.class, Strings.type, -1);
            // The type box lists every ShaderType constant. The node stores type and precision
            // through separate setters, and nothing here links one choice to the other.
            type.setElements(ShaderType.values());
            type.setSelectedElement(knode.getType());
            type.addChangeListener(event -> {
                fireBeforeChange();
                knode.setType((ShaderType) type.getSelectedElement());
                fireAfterChange();
            });
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, -2);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        }

        // attributes
        else if (node instanceof VertexPosition knode) {
            // An eye-space checkbox at 0 and precision at -1. The VertexNormal, PixelPosition and
            // PixelNormal branches build the same two widgets.
            Panel panel = createParamsPanel();
            // eye space
            CheckBox eye = registerCheckBox(panel, Strings.eyeSpace, 0);
            // The checkbox starts from isEyeSpace, and its listener writes isSelected back. After
            // any toggle made here, box and flag hold the same value.
            eye.setSelected(knode.isEyeSpace());
            eye.addChangeListener(event -> {
                fireBeforeChange();
                knode.setEyeSpace(eye.isSelected());
                fireAfterChange();
            });
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof VertexNormal knode) {
            // Same two widgets as the VertexPosition branch, bound to this node's eye-space flag
            // and precision.
            Panel panel = createParamsPanel();
            // eye space
            CheckBox eye = registerCheckBox(panel, Strings.eyeSpace, 0);
            eye.setSelected(knode.isEyeSpace());
            eye.addChangeListener(event -> {
                fireBeforeChange();
                knode.setEyeSpace(eye.isSelected());
                fireAfterChange();
            });
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof VertexUv knode) {
            // A UV-set chooser at 0 and precision at -1. The PixelUv branch repeats this layout.
            Panel panel = createParamsPanel();
            // uv set
            ComboBox uv = registerWidget(panel, ComboBox.class, Strings.uvSet, 0);
            // Only UV sets 0 and 1 are offered, as boxed Integer elements.
            uv.setElements(new Integer[]{0, 1});
            // Selection here is by element, not by index. A node with UV set 1 selects the Integer
            // 1, which is also the second entry. A stored set other than 0 or 1 has no matching
            // entry in the box.
            uv.setSelectedElement(knode.getUvSet());
            uv.addChangeListener(event -> {
                fireBeforeChange();
                // The chosen element is cast back to Integer before it reaches setUvSet. The cast
                // holds because the list holds only Integer values.
                knode.setUvSet((Integer) uv.getSelectedElement());
                fireAfterChange();
            });
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);


        } else if (node instanceof VertexPixelColor knode) {
            // This node has only the precision box, so that box takes 0, the first value of the
            // index sequence.
            Panel panel = createParamsPanel();
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, 0);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);

        } else if (node instanceof PixelPosition knode) {
            // Same two widgets as the VertexPosition branch, eye space at 0 and precision at -1,
            // bound to this node.
            Panel panel = createParamsPanel();
            // eye space
            CheckBox eye = registerCheckBox(panel, Strings.eyeSpace, 0);
            eye.setSelected(knode.isEyeSpace());
            eye.addChangeListener(event -> {
                fireBeforeChange();
                knode.setEyeSpace(eye.isSelected());
                fireAfterChange();
            });
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof PixelNormal knode) {
            // Again the eye-space checkbox and precision box, at 0 and -1, bound to this node's
            // own values.
            Panel panel = createParamsPanel();
            // eye space
            CheckBox eye = registerCheckBox(panel, Strings.eyeSpace, 0);
            eye.setSelected(knode.isEyeSpace());
            eye.addChangeListener(event -> {
                fireBeforeChange();
                knode.setEyeSpace(eye.isSelected());
                fireAfterChange();
            });
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof PixelUv knode) {
            // Same UV-set chooser as VertexUv: sets 0 and 1 only, selected by element, with
            // precision at -1.
            Panel panel = createParamsPanel();
            // uv set
            ComboBox uv = registerWidget(panel, ComboBox.class, Strings.uvSet, 0);
            uv.setElements(new Integer[]{0, 1});
            uv.setSelectedElement(knode.getUvSet());
            uv.addChangeListener(event -> {
                fireBeforeChange();
                knode.setUvSet((Integer) uv.getSelectedElement());
                fireAfterChange();
            });
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        }

        // textures
        else if (node instanceof Texture2d knode) {
            // Three widgets: the map at 0, listing every MapType value, precision at -1 and
            // texture uncompression at -2.
            Panel panel = createParamsPanel();
            // map
            ComboBox map = registerWidget(panel, ComboBox.class, Strings.map, 0);
            map.setElements(Map.MapType.values());
            map.setSelectedElement(knode.getMap());
            map.addChangeListener(event -> {
                fireBeforeChange();
                knode.setMap((Map.MapType) map.getSelectedElement());
                fireAfterChange();
            });
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            // texture uncompression
            final ComboBox textureUncompression = registerWidget(panel, ComboBox.class, Strings.textureUncompression, -2);
            // Every TextureUncompress constant is offered, and the node's current setting is
            // selected by element.
            textureUncompression.setElements(TextureUncompress.values());
            textureUncompression.setSelectedElement(knode.getTextureUncompress());
            textureUncompression.addChangeListener(event -> {
                fireBeforeChange();
                knode.setTextureUncompress((TextureUncompress)  textureUncompression.getSelectedElement());
                fireAfterChange();
                // This listener is the only place in the class that calls syncOutputNames. It runs
                // after fireAfterChange, when setTextureUncompress has already stored the new
                // value, so the refresh sees the updated node.
                syncOutputNames();
            });
            registerParamsPanel(panel);
        } else if (node instanceof TextureCube knode) {
            // Map at 0 and precision at -1, as in the Texture2d branch, but with no uncompression
            // box.
            Panel panel = createParamsPanel();
            // map
            ComboBox map = registerWidget(panel, ComboBox.class, Strings.map, 0);
            // Unlike Texture2d and Spheremap, which list every MapType, this box offers only
            // Reflect and Refract, in that order.
            map.setElements(new Map.MapType[]{Map.MapType.Reflect, Map.MapType.Refract});
            // Set by element, like the other map boxes. A stored map other than Reflect or Refract
            // matches neither entry.
            map.setSelectedElement(knode.getMap());
            map.addChangeListener(event -> {
                fireBeforeChange();
                knode.setMap((Map.MapType) map.getSelectedElement());
                fireAfterChange();
            });
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof Cubemap knode) {
            // Cubemap builds the same two widgets as TextureCube, with the same two-entry map
            // list.
            Panel panel = createParamsPanel();
            // map
            ComboBox map = registerWidget(panel, ComboBox.class, Strings.map, 0);
            // Same two-entry list as the TextureCube branch: Reflect first, then Refract.
            map.setElements(new Map.MapType[]{Map.MapType.Reflect, Map.MapType.Refract});
            map.setSelectedElement(knode.getMap());
            map.addChangeListener(event -> {
                fireBeforeChange();
                knode.setMap((Map.MapType) map.getSelectedElement());
                fireAfterChange();
            });
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof Spheremap knode) {
            // Map at 0 and precision at -1. The map box lists every MapType value, as in the
            // Texture2d branch.
            Panel panel = createParamsPanel();
            // map
            ComboBox map = registerWidget(panel, ComboBox.class, Strings.map, 0);
            map.setElements(Map.MapType.values());
            map.setSelectedElement(knode.getMap());
            map.addChangeListener(event -> {
                fireBeforeChange();
                knode.setMap((Map.MapType) map.getSelectedElement());
                fireAfterChange();
            });
            // precision
            ComboBox precision = registerWidget(panel, ComboBox.class, Strings.precision, -1);
            precision.setElements(ShaderPrecision.values());
            precision.setSelectedElement(knode.getPrecision());
            precision.addChangeListener(event -> {
                fireBeforeChange();
                knode.setPrecision((ShaderPrecision) precision.getSelectedElement());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        }

        // distance fields
        else if (node instanceof SignedDistance knode) {
            // Five widgets: the integer factors out at 0 and in at -1, the simplified checkbox at
            // -2, and the float range start and end at -3 and -4.
            Panel panel = createParamsPanel();
            // out
            TextField out = registerWidget(panel, TextField.class, Strings.factorOut, 0);
            // Integer.toString gives plain decimal text, so a factor of 8 shows as "8" and -3 as
            // "-3".
            out.setText(Integer.toString(knode.getFactorOut()));
            out.addChangeListener(event -> {
                fireBeforeChange();
                // Integer counterpart of getTextAsFloatOrSet. It again receives the value stored
                // on the node at the moment the event fires.
                knode.setFactorOut(out.getTextAsIntOrSet(knode.getFactorOut()));
                fireAfterChange();
            });
            // in
            TextField in = registerWidget(panel, TextField.class, Strings.factorIn, -1);
            in.setText(Integer.toString(knode.getFactorIn()));
            in.addChangeListener(event -> {
                fireBeforeChange();
                knode.setFactorIn(in.getTextAsIntOrSet(knode.getFactorIn()));
                fireAfterChange();
            });
            // simplified
            CheckBox simpl = registerCheckBox(panel, Strings.simplified, -2);
            // Simplified is a plain on/off flag, stored through setSimplified.
            simpl.setSelected(knode.isSimplified());
            simpl.addChangeListener(event -> {
                fireBeforeChange();
                knode.setSimplified(simpl.isSelected());
                fireAfterChange();
            });
            // range
            TextField start = registerWidget(panel, TextField.class, Strings.rangeStart, -3);
            // Range start and end are edited in separate fields and stored by separate setters.
            // Nothing here compares them, so a start of 1.0 next to an end of 0.5 is not caught
            // here.
            start.setText(Float.toString(knode.getRangeStart()));
            start.addChangeListener(event -> {
                fireBeforeChange();
                knode.setRangeStart(start.getTextAsFloatOrSet(knode.getRangeStart()));
                fireAfterChange();
            });
            TextField end = registerWidget(panel, TextField.class, Strings.rangeEnd, -4);
            end.setText(Float.toString(knode.getRangeEnd()));
            end.addChangeListener(event -> {
                fireBeforeChange();
                knode.setRangeEnd(end.getTextAsFloatOrSet(knode.getRangeEnd()));
                fireAfterChange();
            });
            registerParamsPanel(panel);
        }

        // basic lighting
        else if (node instanceof PerVertexLighting knode) {
            // Seven widgets: light index at 0, then checkboxes at -1 to -6 for two-sided, ambient,
            // diffuse, specular, distance attenuation and spot attenuation. PerPixelLighting
            // builds the same seven, and ToonLighting leaves out diffuse and specular.
            Panel panel = createParamsPanel();
            // lights
            ComboBox light = registerWidget(panel, ComboBox.class, Strings.lightIndex, 0);
            // Light slots 0 to 3 are offered, and each element equals its own position in the
            // list.
            light.setElements(new Integer[]{0, 1, 2, 3});
            // Selection here is by index, not by element. Because each element equals its
            // position, a light index of 2 selects index 2, which shows the element 2. A light
            // index outside 0 to 3 has no entry in the list.
            light.setSelectedIndex(knode.getLightIndex());
            light.addChangeListener(event -> {
                fireBeforeChange();
                // getSelectedIndex is stored directly. That gives the slot number only because the
                // list runs 0, 1, 2, 3 in order. Reordering or filtering the list would change
                // which light is stored for the same label.
                knode.setLightIndex(light.getSelectedIndex());
                fireAfterChange();
            });
            // two sided
            CheckBox twoSided = registerCheckBox(panel, Strings.twoSided, -1);
            twoSided.setSelected(knode.isTwoSided());
            twoSided.addChangeListener(event -> {
                fireBeforeChange();
                knode.setTwoSided(twoSided.isSelected());
                fireAfterChange();
            });
            // ambient
            CheckBox ambient = registerCheckBox(panel, Strings.ambient, -2);
            ambient.setSelected(knode.isAmbient());
            ambient.addChangeListener(event -> {
                fireBeforeChange();
                knode.setAmbient(ambient.isSelected());
                fireAfterChange();
            });
            // diffuse
            CheckBox diffuse = registerCheckBox(panel, Strings.diffuse, -3);
            diffuse.setSelected(knode.isDiffuse());
            diffuse.addChangeListener(event -> {
                fireBeforeChange();
                knode.setDiffuse(diffuse.isSelected());
                fireAfterChange();
            });
            // specular
            CheckBox specular = registerCheckBox(panel, Strings.specular, -4);
            specular.setSelected(knode.isSpecular());
            specular.addChangeListener(event -> {
                fireBeforeChange();
                knode.setSpecular(specular.isSelected());
                fireAfterChange();
            });
            // distance
            CheckBox distance = registerCheckBox(panel, Strings.attenuation, -5);
            // The checkbox labelled attenuation is bound to the distance attenuation flag. The
            // next one is bound to the spot flag.
            distance.setSelected(knode.isAttenuateDistance());
            distance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setAttenuateDistance(distance.isSelected());
                fireAfterChange();
            });
            // spot
            CheckBox spot = registerCheckBox(panel, Strings.attenuationSpot, -6);
            spot.setSelected(knode.isAttenuateSpot());
            spot.addChangeListener(event -> {
                fireBeforeChange();
                knode.setAttenuateSpot(spot.isSelected());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof PerPixelLighting knode) {
            // Same seven widgets, order and listeners as PerVertexLighting, bound to this node's
            // values.
            Panel panel = createParamsPanel();
            // lights
            ComboBox light = registerWidget(panel, ComboBox.class, Strings.lightIndex, 0);
            light.setElements(new Integer[]{0, 1, 2, 3});
            // As in the per-vertex branch, position and slot number are the same, so index 3 is
            // light 3.
            light.setSelectedIndex(knode.getLightIndex());
            light.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLightIndex(light.getSelectedIndex());
                fireAfterChange();
            });
            // two sided
            CheckBox twoSided = registerCheckBox(panel, Strings.twoSided, -1);
            twoSided.setSelected(knode.isTwoSided());
            twoSided.addChangeListener(event -> {
                fireBeforeChange();
                knode.setTwoSided(twoSided.isSelected());
                fireAfterChange();
            });
            // ambient
            CheckBox ambient = registerCheckBox(panel, Strings.ambient, -2);
            ambient.setSelected(knode.isAmbient());
            ambient.addChangeListener(event -> {
                fireBeforeChange();
                knode.setAmbient(ambient.isSelected());
                fireAfterChange();
            });
            // diffuse
            CheckBox diffuse = registerCheckBox(panel, Strings.diffuse, -3);
            diffuse.setSelected(knode.isDiffuse());
            diffuse.addChangeListener(event -> {
                fireBeforeChange();
                knode.setDiffuse(diffuse.isSelected());
                fireAfterChange();
            });
            // specular
            CheckBox specular = registerCheckBox(panel, Strings.specular, -4);
            specular.setSelected(knode.isSpecular());
            specular.addChangeListener(event -> {
                fireBeforeChange();
                knode.setSpecular(specular.isSelected());
                fireAfterChange();
            });
            // distance
            CheckBox distance = registerCheckBox(panel, Strings.attenuation, -5);
            distance.setSelected(knode.isAttenuateDistance());
            distance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setAttenuateDistance(distance.isSelected());
                fireAfterChange();
            });
            // spot
            CheckBox spot = registerCheckBox(panel, Strings.attenuationSpot, -6);
            spot.setSelected(knode.isAttenuateSpot());
            spot.addChangeListener(event -> {
                fireBeforeChange();
                knode.setAttenuateSpot(spot.isSelected());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof ToonLighting knode) {
            // Five widgets: light index at 0, two-sided at -1, ambient at -2, distance attenuation
            // at -3 and spot attenuation at -4. With no diffuse or specular checkboxes, the last
            // two sit two places nearer zero than in the other lighting branches.
            Panel panel = createParamsPanel();
            // lights
            ComboBox light = registerWidget(panel, ComboBox.class, Strings.lightIndex, 0);
            light.setElements(new Integer[]{0, 1, 2, 3});
            // Index-based like the other lighting branches, and it relies on the same 0 to 3
            // element list.
            light.setSelectedIndex(knode.getLightIndex());
            light.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLightIndex(light.getSelectedIndex());
                fireAfterChange();
            });
            // two sided
            CheckBox twoSided = registerCheckBox(panel, Strings.twoSided, -1);
            twoSided.setSelected(knode.isTwoSided());
            twoSided.addChangeListener(event -> {
                fireBeforeChange();
                knode.setTwoSided(twoSided.isSelected());
                fireAfterChange();
            });
            // ambient
            CheckBox ambient = registerCheckBox(panel, Strings.ambient, -2);
            ambient.setSelected(knode.isAmbient());
            ambient.addChangeListener(event -> {
                fireBeforeChange();
                knode.setAmbient(ambient.isSelected());
                fireAfterChange();
            });
            // distance
            CheckBox distance = registerCheckBox(panel, Strings.attenuation, -3);
            distance.setSelected(knode.isAttenuateDistance());
            distance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setAttenuateDistance(distance.isSelected());
                fireAfterChange();
            });
            // spot
            CheckBox spot = registerCheckBox(panel, Strings.attenuationSpot, -4);
            spot.setSelected(knode.isAttenuateSpot());
            spot.addChangeListener(event -> {
                fireBeforeChange();
                knode.setAttenuateSpot(spot.isSelected());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        }

        // bump mapping
        else if (node instanceof Parallax knode) {
            // Ten widgets from 0 to -9: height map, height map channel, bump scale, bump bias,
            // offset limiting, upward, inverse height, linear steps, lod distance and lod fade
            // distance. The other bump-mapping branches reuse most of these and add fields of
            // their own.
            Panel panel = createParamsPanel();
            // heightmap map
            ComboBox heightMap = registerWidget(panel, ComboBox.class, Strings.heightMap, 0);
            // The height map box lists every MapType value, and the node's current height map is
            // selected by element.
            heightMap.setElements(Map.MapType.values());
            heightMap.setSelectedElement(knode.getHeightMap());
            heightMap.addChangeListener(event -> {
                fireBeforeChange();
                knode.setHeightMap((Map.MapType) heightMap.getSelectedElement());
                fireAfterChange();
            });
            // heightmap channel
            ComboBox heightMapChannel = registerWidget(panel, ComboBox.class, Strings.heightMapChannel, -1);
            // The four channel names are listed in r, g, b, a order, so each name's position
            // doubles as its number: 0 is "r", 1 is "g", 2 is "b" and 3 is "a".
            heightMapChannel.setElements(new String[]{"r", "g", "b", "a"});
            // The node stores the channel as a number and the box is set by index, so a stored
            // channel of 3 shows "a". The letters themselves never reach the node.
            heightMapChannel.setSelectedIndex(knode.getHeightMapChannel());
            heightMapChannel.addChangeListener(event -> {
                fireBeforeChange();
                // The node receives getSelectedIndex, not the chosen string. Changing the order of
                // the names would change which channel is stored for the same label.
                knode.setHeightMapChannel(heightMapChannel.getSelectedIndex());
                fireAfterChange();
            });
            // bump scale
            TextField bumpScale = registerWidget(panel, TextField.class, Strings.bumpScale, -2);
            // Bump scale and bump bias are free-form floats. Each listener reads the stored value
            // again at the moment of the edit and passes it to getTextAsFloatOrSet.
            bumpScale.setText(Float.toString(knode.getBumpScale()));
            bumpScale.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBumpScale(bumpScale.getTextAsFloatOrSet(knode.getBumpScale()));
                fireAfterChange();
            });
            // bump bias
            TextField bumpBias = registerWidget(panel, TextField.class, Strings.bumpBias, -3);
            bumpBias.setText(Float.toString(knode.getBumpBias()));
            bumpBias.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBumpBias(bumpBias.getTextAsFloatOrSet(knode.getBumpBias()));
                fireAfterChange();
            });
            // offset limiting
            CheckBox offsetLimiting = registerCheckBox(panel, Strings.offsetLimiting, -4);
            offsetLimiting.setSelected(knode.isOffsetLimiting());
            offsetLimiting.addChangeListener(event -> {
                fireBeforeChange();
                knode.setOffsetLimiting(offsetLimiting.isSelected());
                fireAfterChange();
            });
            // upward only
            CheckBox upward = registerCheckBox(panel, Strings.upward, -5);
            upward.setSelected(knode.isUpward());
            upward.addChangeListener(event -> {
                fireBeforeChange();
                knode.setUpward(upward.isSelected());
                fireAfterChange();
            });
            // inverse height
            CheckBox height = registerCheckBox(panel, Strings.inverseHeight, -6);
            height.setSelected(knode.isInverseHeight());
            height.addChangeListener(event -> {
                fireBeforeChange();
                knode.setInverseHeight(height.isSelected());
                fireAfterChange();
            });
            // linear steps
            TextField steps = registerWidget(panel, TextField.class, Strings.linearSteps, -7);
            // Linear steps is a whole number, shown with Integer.toString and read back through
            // getTextAsIntOrSet. No lower or upper bound is applied here.
            steps.setText(Integer.toString(knode.getLinearSteps()));
            steps.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLinearSteps(steps.getTextAsIntOrSet(knode.getLinearSteps()));
                fireAfterChange();
            });
            // lod distance
            TextField lodDistance = registerWidget(panel, TextField.class, Strings.lodDistance, -8);
            lodDistance.setText(Float.toString(knode.getLodDistance()));
            lodDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodDistance(lodDistance.getTextAsFloatOrSet(knode.getLodDistance()));
                fireAfterChange();
            });
            // lod fade distance
            TextField lodFadeDistance = registerWidget(panel, TextField.class, Strings.lodFadeDistance, -9);
            // The field labelled lod fade distance is bound to getLodFadeRange and
            // setLodFadeRange. Every bump-mapping branch binds it this way.
            lodFadeDistance.setText(Float.toString(knode.getLodFadeRange()));
            lodFadeDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodFadeRange(lodFadeDistance.getTextAsFloatOrSet(knode.getLodFadeRange()));
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof SteepParallax knode) {
            // Ten widgets from 0 to -9. Compared with Parallax there is no bump bias, and a depth
            // correction checkbox is added last at -9.
            Panel panel = createParamsPanel();
            // heightmap map
            ComboBox heightMap = registerWidget(panel, ComboBox.class, Strings.heightMap, 0);
            heightMap.setElements(Map.MapType.values());
            heightMap.setSelectedElement(knode.getHeightMap());
            heightMap.addChangeListener(event -> {
                fireBeforeChange();
                knode.setHeightMap((Map.MapType) heightMap.getSelectedElement());
                fireAfterChange();
            });
            // heightmap channel
            ComboBox heightMapChannel = registerWidget(panel, ComboBox.class, Strings.heightMapChannel, -1);
            heightMapChannel.setElements(new String[]{"r", "g", "b", "a"});
            heightMapChannel.setSelectedIndex(knode.getHeightMapChannel());
            heightMapChannel.addChangeListener(event -> {
                fireBeforeChange();
                knode.setHeightMapChannel(heightMapChannel.getSelectedIndex());
                fireAfterChange();
            });
            // bump scale
            TextField bumpScale = registerWidget(panel, TextField.class, Strings.bumpScale, -2);
            bumpScale.setText(Float.toString(knode.getBumpScale()));
            bumpScale.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBumpScale(bumpScale.getTextAsFloatOrSet(knode.getBumpScale()));
                fireAfterChange();
            });
            // offset limiting
            CheckBox offsetLimiting = registerCheckBox(panel, Strings.offsetLimiting, -3);
            offsetLimiting.setSelected(knode.isOffsetLimiting());
            offsetLimiting.addChangeListener(event -> {
                fireBeforeChange();
                knode.setOffsetLimiting(offsetLimiting.isSelected());
                fireAfterChange();
            });
            // upward only
            CheckBox upward = registerCheckBox(panel, Strings.upward, -4);
            upward.setSelected(knode.isUpward());
            upward.addChangeListener(event -> {
                fireBeforeChange();
                knode.setUpward(upward.isSelected());
                fireAfterChange();
            });
            // inverse height
            CheckBox height = registerCheckBox(panel, Strings.inverseHeight, -5);
            height.setSelected(knode.isInverseHeight());
            height.addChangeListener(event -> {
                fireBeforeChange();
                knode.setInverseHeight(height.isSelected());
                fireAfterChange();
            });
            // linear steps
            TextField steps = registerWidget(panel, TextField.class, Strings.linearSteps, -6);
            steps.setText(Integer.toString(knode.getLinearSteps()));
            steps.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLinearSteps(steps.getTextAsIntOrSet(knode.getLinearSteps()));
                fireAfterChange();
            });
            // lod distance
            TextField lodDistance = registerWidget(panel, TextField.class, Strings.lodDistance, -7);
            lodDistance.setText(Float.toString(knode.getLodDistance()));
            lodDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodDistance(lodDistance.getTextAsFloatOrSet(knode.getLodDistance()));
                fireAfterChange();
            });
            // lod fade distance
            TextField lodFadeDistance = registerWidget(panel, TextField.class, Strings.lodFadeDistance, -8);
            lodFadeDistance.setText(Float.toString(knode.getLodFadeRange()));
            lodFadeDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodFadeRange(lodFadeDistance.getTextAsFloatOrSet(knode.getLodFadeRange()));
                fireAfterChange();
            });
            // depth correction
            CheckBox corrector = registerCheckBox(panel, Strings.depthCorrection, -9);
            // Depth correction comes last in this branch and writes isSelected to
            // setDepthCorrection. The relief, interval and occlusion branches also end with this
            // checkbox.
            corrector.setSelected(knode.isDepthCorrection());
            corrector.addChangeListener(event -> {
                fireBeforeChange();
                knode.setDepthCorrection(corrector.isSelected());
                fireAfterChange();
            });
            registerParamsPanel(panel);

        } else if (node instanceof ReliefMapping knode) {
            // Twelve widgets from 0 to -11, the most of any branch. They are the steep-parallax
            // set plus a depth bias checkbox at -6 and binary steps at -8, with linear steps
            // between them at -7.
            Panel panel = createParamsPanel();
            // heightmap map
            ComboBox heightMap = registerWidget(panel, ComboBox.class, Strings.heightMap, 0);
            heightMap.setElements(Map.MapType.values());
            heightMap.setSelectedElement(knode.getHeightMap());
            heightMap.addChangeListener(event -> {
                fireBeforeChange();
                knode.setHeightMap((Map.MapType) heightMap.getSelectedElement());
                fireAfterChange();
            });
            // heightmap channel
            ComboBox heightMapChannel = registerWidget(panel, ComboBox.class, Strings.heightMapChannel, -1);
            heightMapChannel.setElements(new String[]{"r", "g", "b", "a"});
            heightMapChannel.setSelectedIndex(knode.getHeightMapChannel());
            heightMapChannel.addChangeListener(event -> {
                fireBeforeChange();
                knode.setHeightMapChannel(heightMapChannel.getSelectedIndex());
                fireAfterChange();
            });
            // bump scale
            TextField bumpScale = registerWidget(panel, TextField.class, Strings.bumpScale, -2);
            bumpScale.setText(Float.toString(knode.getBumpScale()));
            bumpScale.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBumpScale(bumpScale.getTextAsFloatOrSet(knode.getBumpScale()));
                fireAfterChange();
            });
            // offset limiting
            CheckBox offsetLimiting = registerCheckBox(panel, Strings.offsetLimiting, -3);
            offsetLimiting.setSelected(knode.isOffsetLimiting());
            offsetLimiting.addChangeListener(event -> {
                fireBeforeChange();
                knode.setOffsetLimiting(offsetLimiting.isSelected());
                fireAfterChange();
            });
            // upward only
            CheckBox upward = registerCheckBox(panel, Strings.upward, -4);
            upward.setSelected(knode.isUpward());
            upward.addChangeListener(event -> {
                fireBeforeChange();
                knode.setUpward(upward.isSelected());
                fireAfterChange();
            });
            // inverse height
            CheckBox height = registerCheckBox(panel, Strings.inverseHeight, -5);
            height.setSelected(knode.isInverseHeight());
            height.addChangeListener(event -> {
                fireBeforeChange();
                knode.setInverseHeight(height.isSelected());
                fireAfterChange();
            });
            // depth bias
            CheckBox bias = registerCheckBox(panel, Strings.depthBias, -6);
            // Depth bias is a checkbox, so it holds only on or off. It is stored through
            // setDepthBias, apart from depth correction.
            bias.setSelected(knode.isDepthBias());
            bias.addChangeListener(event -> {
                fireBeforeChange();
                knode.setDepthBias(bias.isSelected());
                fireAfterChange();
            });
            // linear steps
            TextField lsteps = registerWidget(panel, TextField.class, Strings.linearSteps, -7);
            // Linear and binary step counts are separate integer fields, each parsed and stored on
            // its own. Nothing here relates one count to the other.
            lsteps.setText(Integer.toString(knode.getLinearSteps()));
            lsteps.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLinearSteps(lsteps.getTextAsIntOrSet(knode.getLinearSteps()));
                fireAfterChange();
            });
            // binary steps
            TextField bsteps = registerWidget(panel, TextField.class, Strings.binarySteps, -8);
            bsteps.setText(Integer.toString(knode.getBinarySteps()));
            bsteps.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBinarySteps(bsteps.getTextAsIntOrSet(knode.getBinarySteps()));
                fireAfterChange();
            });
            // lod distance
            TextField lodDistance = registerWidget(panel, TextField.class, Strings.lodDistance, -9);
            lodDistance.setText(Float.toString(knode.getLodDistance()));
            lodDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodDistance(lodDistance.getTextAsFloatOrSet(knode.getLodDistance()));
                fireAfterChange();
            });
            // lod fade distance
            TextField lodFadeDistance = registerWidget(panel, TextField.class, Strings.lodFadeDistance, -10);
            lodFadeDistance.setText(Float.toString(knode.getLodFadeRange()));
            lodFadeDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodFadeRange(lodFadeDistance.getTextAsFloatOrSet(knode.getLodFadeRange()));
                fireAfterChange();
            });
            // depth correction
            CheckBox corrector = registerCheckBox(panel, Strings.depthCorrection, -11);
            corrector.setSelected(knode.isDepthCorrection());
            corrector.addChangeListener(event -> {
                fireBeforeChange();
                knode.setDepthCorrection(corrector.isSelected());
                fireAfterChange();
            });
            registerParamsPanel(panel);

        } else if (node instanceof IterativeMapping knode) {
            // Eleven widgets from 0 to -10. Besides the height map and its channel, this branch
            // has a normal map at -2 and its uncompression at -3. It has no offset limiting, no
            // linear steps and no depth correction.
            Panel panel = createParamsPanel();
            // heightmap map
            ComboBox heightMap = registerWidget(panel, ComboBox.class, Strings.heightMap, 0);
            heightMap.setElements(Map.MapType.values());
            heightMap.setSelectedElement(knode.getHeightMap());
            heightMap.addChangeListener(event -> {
                fireBeforeChange();
                knode.setHeightMap((Map.MapType) heightMap.getSelectedElement());
                fireAfterChange();
            });
            // heightmap channel
            ComboBox heightMapChannel = registerWidget(panel, ComboBox.class, Strings.heightMapChannel, -1);
            heightMapChannel.setElements(new String[]{"r", "g", "b", "a"});
            heightMapChannel.setSelectedIndex(knode.getHeightMapChannel());
            heightMapChannel.addChangeListener(event -> {
                fireBeforeChange();
                knode.setHeightMapChannel(heightMapChannel.getSelectedIndex());
                fireAfterChange();
            });
            // normal map
            final ComboBox normals = registerWidget(panel, ComboBox.class, Strings.normalMap, -2);
            // The normal map box lists every MapType value, like the height map box above it. Each
            // map is stored through its own setter.
            normals.setElements(Map.MapType.values());
            normals.setSelectedElement(knode.getNormalMap());
            normals.addChangeListener(event -> {
                fireBeforeChange();
                knode.setNormalMap((Map.MapType) normals.getSelectedElement());
                fireAfterChange();
            });
            // normal map uncompress
            final ComboBox normalsUncompress = registerWidget(panel, ComboBox.class, Strings.normalUncompress, -3);
            // Every TextureUncompress value is offered here, read from and written to the node's
            // normal-map uncompression setting.
            normalsUncompress.setElements(TextureUncompress.values());
            normalsUncompress.setSelectedElement(knode.getNormalMapUncompress());
            normalsUncompress.addChangeListener(event -> {
                fireBeforeChange();
                knode.setNormalMapUncompress((TextureUncompress)  normalsUncompress.getSelectedElement());
                fireAfterChange();
            });
            // bump scale
            TextField bumpScale = registerWidget(panel, TextField.class, Strings.bumpScale, -4);
            bumpScale.setText(Float.toString(knode.getBumpScale()));
            bumpScale.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBumpScale(bumpScale.getTextAsFloatOrSet(knode.getBumpScale()));
                fireAfterChange();
            });
            // bump bias
            TextField bumpBias = registerWidget(panel, TextField.class, Strings.bumpBias, -5);
            bumpBias.setText(Float.toString(knode.getBumpBias()));
            bumpBias.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBumpBias(bumpBias.getTextAsFloatOrSet(knode.getBumpBias()));
                fireAfterChange();
            });
            // upward only
            CheckBox upward = registerCheckBox(panel, Strings.upward, -6);
            upward.setSelected(knode.isUpward());
            upward.addChangeListener(event -> {
                fireBeforeChange();
                knode.setUpward(upward.isSelected());
                fireAfterChange();
            });
            // inverse height
            CheckBox height = registerCheckBox(panel, Strings.inverseHeight, -7);
            height.setSelected(knode.isInverseHeight());
            height.addChangeListener(event -> {
                fireBeforeChange();
                knode.setInverseHeight(height.isSelected());
                fireAfterChange();
            });
            // binary steps
            TextField bsteps = registerWidget(panel, TextField.class, Strings.binarySteps, -8);
            // Binary steps is the only step count in this branch, an integer read through
            // getTextAsIntOrSet.
            bsteps.setText(Integer.toString(knode.getBinarySteps()));
            bsteps.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBinarySteps(bsteps.getTextAsIntOrSet(knode.getBinarySteps()));
                fireAfterChange();
            });
            // lod distance
            TextField lodDistance = registerWidget(panel, TextField.class, Strings.lodDistance, -9);
            lodDistance.setText(Float.toString(knode.getLodDistance()));
            lodDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodDistance(lodDistance.getTextAsFloatOrSet(knode.getLodDistance()));
                fireAfterChange();
            });
            // lod fade distance
            TextField lodFadeDistance = registerWidget(panel, TextField.class, Strings.lodFadeDistance, -10);
            lodFadeDistance.setText(Float.toString(knode.getLodFadeRange()));
            lodFadeDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodFadeRange(lodFadeDistance.getTextAsFloatOrSet(knode.getLodFadeRange()));
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (node instanceof IntervalMapping knode) {
            // Eleven widgets from 0 to -10: the steep-parallax set plus binary steps at -7, right
            // after linear steps at -6, with depth correction last at -10.
            Panel panel = createParamsPanel();
            // heightmap map
            ComboBox heightMap = registerWidget(panel, ComboBox.class, Strings.heightMap, 0);
            heightMap.setElements(Map.MapType.values());
            heightMap.setSelectedElement(knode.getHeightMap());
            heightMap.addChangeListener(event -> {
                fireBeforeChange();
                knode.setHeightMap((Map.MapType) heightMap.getSelectedElement());
                fireAfterChange();
            });
            // heightmap channel
            ComboBox heightMapChannel = registerWidget(panel, ComboBox.class, Strings.heightMapChannel, -1);
            heightMapChannel.setElements(new String[]{"r", "g", "b", "a"});
            heightMapChannel.setSelectedIndex(knode.getHeightMapChannel());
            heightMapChannel.addChangeListener(event -> {
                fireBeforeChange();
                knode.setHeightMapChannel(heightMapChannel.getSelectedIndex());
                fireAfterChange();
            });
            // bump scale
            TextField bumpScale = registerWidget(panel, TextField.class, Strings.bumpScale, -2);
            bumpScale.setText(Float.toString(knode.getBumpScale()));
            bumpScale.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBumpScale(bumpScale.getTextAsFloatOrSet(knode.getBumpScale()));
                fireAfterChange();
            });
            // offset limiting
            CheckBox offsetLimiting = registerCheckBox(panel, Strings.offsetLimiting, -3);
            offsetLimiting.setSelected(knode.isOffsetLimiting());
            offsetLimiting.addChangeListener(event -> {
                fireBeforeChange();
                knode.setOffsetLimiting(offsetLimiting.isSelected());
                fireAfterChange();
            });
            // upward only
            CheckBox upward = registerCheckBox(panel, Strings.upward, -4);
            upward.setSelected(knode.isUpward());
            upward.addChangeListener(event -> {
                fireBeforeChange();
                knode.setUpward(upward.isSelected());
                fireAfterChange();
            });
            // inverse height
            CheckBox height = registerCheckBox(panel, Strings.inverseHeight, -5);
            height.setSelected(knode.isInverseHeight());
            height.addChangeListener(event -> {
                fireBeforeChange();
                knode.setInverseHeight(height.isSelected());
                fireAfterChange();
            });
            // linear steps
            TextField steps = registerWidget(panel, TextField.class, Strings.linearSteps, -6);
            steps.setText(Integer.toString(knode.getLinearSteps()));
            steps.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLinearSteps(steps.getTextAsIntOrSet(knode.getLinearSteps()));
                fireAfterChange();
            });
            // binary steps
            TextField bsteps = registerWidget(panel, TextField.class, Strings.binarySteps, -7);
            bsteps.setText(Integer.toString(knode.getBinarySteps()));
            bsteps.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBinarySteps(bsteps.getTextAsIntOrSet(knode.getBinarySteps()));
                fireAfterChange();
            });
            // lod distance
            TextField lodDistance = registerWidget(panel, TextField.class, Strings.lodDistance, -8);
            lodDistance.setText(Float.toString(knode.getLodDistance()));
            lodDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodDistance(lodDistance.getTextAsFloatOrSet(knode.getLodDistance()));
                fireAfterChange();
            });
            // lod fade distance
            TextField lodFadeDistance = registerWidget(panel, TextField.class, Strings.lodFadeDistance, -9);
            lodFadeDistance.setText(Float.toString(knode.getLodFadeRange()));
            lodFadeDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodFadeRange(lodFadeDistance.getTextAsFloatOrSet(knode.getLodFadeRange()));
                fireAfterChange();
            });
            // depth correction
            CheckBox corrector = registerCheckBox(panel, Strings.depthCorrection, -10);
            corrector.setSelected(knode.isDepthCorrection());
            corrector.addChangeListener(event -> {
                fireBeforeChange();
                knode.setDepthCorrection(corrector.isSelected());
                fireAfterChange();
            });
            registerParamsPanel(panel);

        } else if (node instanceof ParallaxOcclusion knode) {
            // Eleven widgets from 0 to -10. In place of linear and binary steps, this branch has
            // min steps at -6 and max steps at -7.
            Panel panel = createParamsPanel();
            // heightmap map
            ComboBox heightMap = registerWidget(panel, ComboBox.class, Strings.heightMap, 0);
            heightMap.setElements(Map.MapType.values());
            heightMap.setSelectedElement(knode.getHeightMap());
            heightMap.addChangeListener(event -> {
                fireBeforeChange();
                knode.setHeightMap((Map.MapType) heightMap.getSelectedElement());
                fireAfterChange();
            });
            // heightmap channel
            ComboBox heightMapChannel = registerWidget(panel, ComboBox.class, Strings.heightMapChannel, -1);
            heightMapChannel.setElements(new String[]{"r", "g", "b", "a"});
            heightMapChannel.setSelectedIndex(knode.getHeightMapChannel());
            heightMapChannel.addChangeListener(event -> {
                fireBeforeChange();
                knode.setHeightMapChannel(heightMapChannel.getSelectedIndex());
                fireAfterChange();
            });
            // bump scale
            TextField bumpScale = registerWidget(panel, TextField.class, Strings.bumpScale, -2);
            bumpScale.setText(Float.toString(knode.getBumpScale()));
            bumpScale.addChangeListener(event -> {
                fireBeforeChange();
                knode.setBumpScale(bumpScale.getTextAsFloatOrSet(knode.getBumpScale()));
                fireAfterChange();
            });
            // offset limiting
            CheckBox offsetLimiting = registerCheckBox(panel, Strings.offsetLimiting, -3);
            offsetLimiting.setSelected(knode.isOffsetLimiting());
            offsetLimiting.addChangeListener(event -> {
                fireBeforeChange();
                knode.setOffsetLimiting(offsetLimiting.isSelected());
                fireAfterChange();
            });
            // upward only
            CheckBox upward = registerCheckBox(panel, Strings.upward, -4);
            upward.setSelected(knode.isUpward());
            upward.addChangeListener(event -> {
                fireBeforeChange();
                knode.setUpward(upward.isSelected());
                fireAfterChange();
            });
            // inverse height
            CheckBox height = registerCheckBox(panel, Strings.inverseHeight, -5);
            height.setSelected(knode.isInverseHeight());
            height.addChangeListener(event -> {
                fireBeforeChange();
                knode.setInverseHeight(height.isSelected());
                fireAfterChange();
            });
            // min steps
            TextField minSteps = registerWidget(panel, TextField.class, Strings.minSteps, -6);
            // Min and max steps are separate integer fields stored by separate setters. Nothing
            // here checks that min is not above max.
            minSteps.setText(Integer.toString(knode.getMinSteps()));
            minSteps.addChangeListener(event -> {
                fireBeforeChange();
                knode.setMinSteps(minSteps.getTextAsIntOrSet(knode.getMinSteps()));
                fireAfterChange();
            });
            // max steps
            TextField maxSteps = registerWidget(panel, TextField.class, Strings.maxSteps, -7);
            maxSteps.setText(Integer.toString(knode.getMaxSteps()));
            maxSteps.addChangeListener(event -> {
                fireBeforeChange();
                knode.setMaxSteps(maxSteps.getTextAsIntOrSet(knode.getMaxSteps()));
                fireAfterChange();
            });
            // lod distance
            TextField lodDistance = registerWidget(panel, TextField.class, Strings.lodDistance, -8);
            lodDistance.setText(Float.toString(knode.getLodDistance()));
            lodDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodDistance(lodDistance.getTextAsFloatOrSet(knode.getLodDistance()));
                fireAfterChange();
            });
            // lod fade distance
            TextField lodFadeDistance = registerWidget(panel, TextField.class, Strings.lodFadeDistance, -9);
            lodFadeDistance.setText(Float.toString(knode.getLodFadeRange()));
            lodFadeDistance.addChangeListener(event -> {
                fireBeforeChange();
                knode.setLodFadeRange(lodFadeDistance.getTextAsFloatOrSet(knode.getLodFadeRange()));
                fireAfterChange();
            });
            // depth correction
            CheckBox corrector = registerCheckBox(panel, Strings.depthCorrection, -10);
            corrector.setSelected(knode.isDepthCorrection());
            corrector.addChangeListener(event -> {
                fireBeforeChange();
                knode.setDepthCorrection(corrector.isSelected());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        }

        // procedurals
        else if (node instanceof Panner knode) {
            // One widget: the speed, as a Vec2Field at 0.
            Panel panel = createParamsPanel();
            Vec2 speed = new Vec2();
            // Any return value of getSpeed is ignored. speed, the vector made here, is what the
            // field receives, so the node's speed reaches the field only through what getSpeed
            // writes into it.
            knode.getSpeed(speed);
            Vec2Field field = registerWidget(panel, Vec2Field.class, Strings.speed, 0);
            field.setVector(speed);
            field.addChangeListener(event -> {
                fireBeforeChange();
                // setSpeed receives the field's current vector on every change.
                knode.setSpeed((field.getVector()));
                fireAfterChange();
            });
            registerParamsPanel(panel);
        }

        // variables
        else if (node instanceof FieldGetter knode) {
            // One text field at 0, labelled fields, holding the node's field text as a plain
            // string.
            Panel panel = createParamsPanel();
            TextField field = registerWidget(panel, TextField.class, Strings.fields, 0);
            field.setText((knode.getFields()));
            field.addChangeListener(event -> {
                fireBeforeChange();
                // The text goes to setFields as typed, with no parsing or check here.
                knode.setFields(field.getText());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        } else if (((Object) node) instanceof FieldOp knode) {
            // The test just above widens node to Object first. An instanceof pattern is a compile
            // error when the static type could never be the tested class, and testing an Object
            // avoids that check whatever the relation between GraphNode and FieldOp. The panel
            // built here is the same single fields box as in the FieldGetter branch.
            Panel panel = createParamsPanel();
            TextField field = registerWidget(panel, TextField.class, Strings.fields, 0);
            field.setText((knode.getFields()));
            field.addChangeListener(event -> {
                fireBeforeChange();
                // As in the FieldGetter branch, the raw text goes to setFields between the change
                // events.
                knode.setFields(field.getText());
                fireAfterChange();
            });
            registerParamsPanel(panel);
        }

    }
}
