/*
 * Edits three text settings on the world model: the script classpath, the resource classpath and
 * the script package. init must run after injection. It creates the SaveGuard that every edit
 * uses, subscribes to settings events and fills the fields. Text-field edits are written only
 * while the field reports value adjusting. Each write calls saveGuard.begin() before the setter.
 * The two buttons open a file chooser and apply the chosen path only when it differs from the
 * current value. ScriptClasspath settings events refill all three fields from the model.
 */
package ixledex.editor.ui.screen.editor.options.script;

import app.AppContext;
import app.Bound;
import app.Service;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorSettings;
import ixledex.editor.EditorText;
import ixledex.editor.gl.versioning.history.SaveGuard;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.io.File;
import java.util.Objects;

/**
 * The options panel for the script and resource classpath settings.
 */
@Service

@WidgetXml("/ixledex/editor/ui/screen/editor/options/script/script-panel.ui.xml")
public class ScriptPanel extends Panel implements EditorEventDispatcher.SettingsListener {

    
    @Bound
    private AppContext appContext;

    
    @Bound
    BonzaiEditor editor;

    /**
     * Assigned in init; every write path below calls begin on it first, so edits must not arrive
     * before init.
     */
    SaveGuard saveGuard;
    @Override
    public void onSettingsStateChanged(final EditorEventDispatcher.SettingsState currentState) {
        // A ScriptClasspath event refreshes all three fields, including the resource path and the
        // package.
        switch (currentState) {
            case ScriptClasspath:
                syncFields();

                break;

            default:
                break;
        }
    }

    /**
     * Synchronizes the panel fields with project state.
     */
    private void syncFields() {
        EditorSettings model;
        // The panel is disabled when there is no world model, and the fields keep their previous
        // text.
        boolean enabled = (model = this.editor.getWorldModel()) != null;

        setEnabled(enabled);

        if (enabled) {
            this.scriptField.setText(model.getScriptClasspath());
            this.resourceField.setText(model.getResourceClasspath());
            this.baseField.setText(model.getScriptSource());
        }
    }

    public final void init() {
        // The guard is created before the panel registers, so listeners and edits find it set.
        this.saveGuard=editor.newHistoryHandle();
        this.editor.getManipulators().addSettingsListener(this);
        // This first sync shows the model's current values without waiting for a settings event.
        syncFields();
    }

    /**
     * Initializes widget event handling.
     */
    
    @BindAutoInit
    public final void widgetAutoInit() {

        bindTo(this);

        this.scriptLabel.setTextObject(EditorText.scriptClasspath);
        this.resourceLabel.setTextObject(EditorText.resourcesClasspath);
        this.baseLabel.setTextObject(EditorText.scriptPackage);
        ((Label) this.baseLabel.getTooltip()).setTextObject(EditorText.scriptPackageTip);

        // Resource Path:
        this.resourceField.addChangeListener(e -> {
            // Change events that are not flagged as value adjusting are not written to the model.
            if (this.resourceField.isValueAdjusting()) {
                EditorSettings model = this.editor.getWorldModel();
                saveGuard.begin();
                model.setResourceClasspath(this.resourceField.getText());
            }
        });

        // Script Path:
        this.scriptField.addChangeListener(e -> {
            // This uses the same rule as the resource field: only adjusting edits reach
            // setScriptClasspath, with begin called first.
            if (this.scriptField.isValueAdjusting()) {
                EditorSettings model = this.editor.getWorldModel();
                saveGuard.begin();
                model.setScriptClasspath(this.scriptField.getText());
            }
        });

        // Resource Button:
        this.resourceButton.addActionListener(e -> {
            // The chooser passes the selected File to onValid as an Object, and onValid casts it
            // back.
            this.appContext.getFileDialogs().chooseFile(new ValidCallback() {
                private void applyResource(File dir) {
                    EditorSettings model = editor.getWorldModel();
                    String path;
                    if (!Objects.equals((path = dir.getPath()), model.getResourceClasspath())) {
                        saveGuard.begin();
                        model.setResourceClasspath(path);
                    }
                }

                @Override
                public final void onValid(final Object data) {
                    final File path = (File) data;

                    EditorSettings model = editor.getWorldModel();
                    String filePath;
                    // If the chosen path equals the stored classpath, neither begin nor the setter
                    // runs.
                    if (!Objects.equals((filePath = path.getPath()), model.getResourceClasspath())) {
                        saveGuard.begin();
                        model.setResourceClasspath(filePath);
                    }
                }
            }, null);

        });

        // Script Button:
        this.scriptButton.addActionListener(e -> {
            // This mirrors the resource button but compares against and writes the script
            // classpath.
            this.appContext.getFileDialogs().chooseFile(new ValidCallback() {
                private void applyScript(File dir) {
                    EditorSettings model = editor.getWorldModel();
                    String path;
                    if (!Objects.equals((path = dir.getPath()), model.getScriptClasspath())) {
                        saveGuard.begin();
                        model.setScriptClasspath(path);
                    }
                }

                @Override
                public final void onValid(final Object data) {
                    final File path = (File) data;

                    EditorSettings model = editor.getWorldModel();
                    String filePath;
                    if (!Objects.equals((filePath = path.getPath()), model.getScriptClasspath())) {
                        saveGuard.begin();
                        model.setScriptClasspath(filePath);
                    }
                }
            }, null);
        });

        // Script package, without a trailing dot:
        this.baseField.addChangeListener(e -> {
            if (this.baseField.isValueAdjusting()) {
                EditorSettings model = this.editor.getWorldModel();
                String path = this.baseField.getText();
                // One trailing dot is removed, so "com.app." becomes "com.app" and "com.app.."
                // becomes "com.app.". An empty string passes through unchanged.
                if (path.endsWith(".")) {
                    path = path.substring(0, path.length() - 1);
                }
                // Unlike the button handlers, this path calls begin on every adjusting change,
                // even when the text equals the stored value.
                saveGuard.begin();
                model.setScriptSource(path);
            }
        });
    }

    
    @BindToName("script-resourcelabel")
    private Label resourceLabel;
    
    @BindToName("script-resource")
    private TextField resourceField;
    
    @BindToName("script-resourcebutton")
    private Label resourceButton;

    
    @BindToName("script-scriptlabel")
    private Label scriptLabel;
    
    @BindToName("script-script")
    private TextField scriptField;
    
    @BindToName("script-scriptbutton")
    private Label scriptButton;

    
    @BindToName("script-baselabel")
    private Label baseLabel;
    
    @BindToName("script-base")
    private TextField baseField;
}
