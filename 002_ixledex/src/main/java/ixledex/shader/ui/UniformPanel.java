/*
 * Defines a panel for viewing and editing a shader state's uniforms. syncUniforms fills a combo
 * box with the state's uniforms in sorted order. Each selection change rebuilds the editor area:
 * the type combo shows the selected uniform's type, and a field matching that type is built from
 * the uniform's value. Edits in that field reach the uniform through a shared listener that calls
 * updateValue after each change.
 */
package ixledex.shader.ui;

import ixledex.tool.plugin.ui.widget.ChangeListener2;
import ixledex.tool.plugin.ui.widget.math.Vec2Field;
import ixledex.tool.plugin.ui.widget.math.Vec3Field;
import ixledex.tool.plugin.ui.widget.math.Vec4Field;
import ixledex.tool.ui.widget.IntField;
import ixledex.tool.ui.widget.PercentField;

import com.ixledex.math.Int;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;
import com.ixledex.shader.ShaderState;
import com.ixledex.shader.ShaderType;
import com.ixledex.shader.ShaderUniform;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.util.Collections;

@WidgetXml("/ixledex/shader/ui/uniform-panel.ui.xml")
public class UniformPanel extends Panel {

    @BindToName(value = "uniformpanel-uniforms")
    private ComboBox<ShaderUniform<?>> uniformCombo;
    @BindToName(value = "uniformpanel-uniformTypes")
    private ComboBox<ShaderType> typeCombo;
    @BindToName(value = "uniformpanel-uniformEditor")
    private Panel editorPanel;

    @BindAutoInit
    public final void widgetAutoInit() {
        // Load the Ui-Xml into this widget.
        this.bindTo(this);
        // Every selection change in the uniform combo rebuilds the editor for the newly selected
        // uniform.
        uniformCombo.addChangeListener(e -> updateEditor());
        // The type combo offers every ShaderType and is only driven from updateEditor, where it
        // mirrors the selected uniform's type.
        typeCombo.setElements(ShaderType.values());
    }

    public final void syncUniforms(final ShaderState state) {
        Array uniforms = new Array();

        // A null state leaves the list empty, which clears the combo and, through updateEditor,
        // the editor area.
        if (state != null) {
            for (int i = 0; i < state.getNumUniforms(); i++) uniforms.add(state.getUniform(i));
            // Sorting relies on the uniforms' own natural ordering.
            Collections.sort(uniforms);
        }

        uniformCombo.setElements(uniforms);
        // Rebuilds the editor for whatever the combo selects after the new list is set; no
        // selection yields an empty editor area.
        updateEditor();
    }

    private void updateEditor() {
        final ShaderUniform<?> uniform;

        // With no uniform selected, the type combo is cleared as well.
        if ((uniform = uniformCombo.getSelectedElement()) != null) typeCombo.setSelectedElement(uniform.getType());
        else typeCombo.setSelectedElement(null);

        // The previous editor is removed first, so at most one editor is shown at a time.
        editorPanel.removeAll();

        if (uniform != null) {
            Widget editor = null;

            // Each field is given the uniform's value object. After a change, the uniform's
            // current value is handed back to updateValue. The cast to ShaderUniform<Object> is
            // needed because the wildcard type cannot accept that value otherwise.
            ChangeListener2 listener = new ChangeListener2() {
                @Override
                public final void beforeChange() {
                    // not needed
                }

                @Override
                public final void afterChange() {
                    ((ShaderUniform<Object>) uniform).updateValue(uniform.getValue());
                }
            };

            // Int maps to IntField, Float to PercentField holding a Percent, and vec2, vec3 and
            // vec4 map to the matching vector fields. Any other type leaves editor null, so the
            // area stays empty.
            switch (uniform.getType()) {
                case Int: {
                    IntField intField;
                    (intField = new IntField()).setInt((Int) uniform.getValue());
                    intField.addChangeEventListener(listener);
                    editor = intField;
                    break;
                }
                case Float: {
                    PercentField floatField;
                    (floatField = new PercentField()).setPercent((Percent) uniform.getValue());
                    floatField.addChangeEventListener(listener);
                    editor = floatField;
                    break;
                }
                case vec2: {
                    Vec2Field vec2Field;
                    (vec2Field = new Vec2Field()).setVector((Vec2) uniform.getValue());
                    vec2Field.addChangeEventListener(listener);
                    editor = vec2Field;
                    break;
                }
                case vec3: {
                    Vec3Field vec3Field;
                    (vec3Field = new Vec3Field()).setVector((Vec3) uniform.getValue());
                    vec3Field.addChangeEventListener(listener);
                    editor = vec3Field;
                    break;
                }
                case vec4: {
                    Vec4Field vec4Field;
                    (vec4Field = new Vec4Field()).setVector((Vec4) uniform.getValue());
                    vec4Field.addChangeEventListener(listener);
                    editor = vec4Field;
                    break;
                }
            }

            if (editor != null) {
                // The editor fills the panel's width and takes all extra space in both directions.
                Constraint constraint = editor.getConstraint();
                constraint.fillWidth = true;
                constraint.weightX = 1.0f;
                constraint.weightY = 1.0f;
                editorPanel.add(editor);
            }
        }
    }
}
