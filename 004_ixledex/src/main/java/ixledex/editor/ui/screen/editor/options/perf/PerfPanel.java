/*
 * Offers one checkbox that switches the editor's world model between unlit and normal shading.
 * After injection, registerListeners subscribes to project events, and each open or close reruns
 * syncState. syncState enables the panel only when a world model exists, copies the unlit flag
 * into the checkbox, and shows the checkbox only if the renderer supports shaders. Toggling the
 * checkbox writes the flag back to the model.
 */
package ixledex.editor.ui.screen.editor.options.perf;

import app.AppContext;
import app.Bound;
import app.PostConstruct;
import app.Service;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorSettings;
import ixledex.editor.EditorText;

import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * The options panel for performance settings.
 */
@Service

@WidgetXml("/ixledex/editor/ui/screen/editor/options/perf/perf-panel.ui.xml")
public class PerfPanel extends Panel implements EditorEventDispatcher.ProjectStateListener {

    
    /**
     * Used by syncState to ask the renderer whether shaders are supported.
     */
    @Bound
    private AppContext appContext;

    
    @Bound
    private BonzaiEditor editor;

    /**
     * Synchronizes the panel when a project is opened or closed.
     */
    @Override
    
    public void onProjectStateChanged(final EditorEventDispatcher.ProjectState currentState) {
        switch (currentState) {
            case Closed:
            case Opened:
                syncState();

                break;

            default:
                break;
        }
    }

    /**
     * Synchronizes the panel with the current settings model.
     */
    private void syncState() {
        EditorSettings model;
        // With no world model the panel is disabled and the checkbox is left as it is.
        boolean enabled = (model = this.editor.getWorldModel()) != null;

        setEnabled(enabled);

        if (enabled) {
            final boolean engineShaderPresent = this.appContext.getRenderer().isShaderSupported();

            this.shaderBasic.setSelected(model.isUnlit());
            // The selection is still copied from the model when the checkbox is hidden.
            this.shaderBasic.setVisible(engineShaderPresent);
        }
    }

    
    /**
     * Runs after injection, so the editor field is set before the panel is registered.
     */
    @PostConstruct
    private void registerListeners() {
        this.editor.getManipulators().addProjectListener(this);
    }

    /**
     * Initializes widget event handling.
     */
    
    @BindAutoInit
    public final void widgetAutoInit() {

        bindTo(this);

        this.shaderBasic.setTextObject(EditorText.shaderSimple);
        this.shaderBasic.addChangeListener(event -> {
            this.editor.getWorldModel().setUnlit(this.shaderBasic.isSelected());
        });
    }

    
    @BindToName("perf-shaderbasic")
    private CheckBox shaderBasic;
}
