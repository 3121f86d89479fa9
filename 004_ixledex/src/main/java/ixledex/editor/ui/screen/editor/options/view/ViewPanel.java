/*
 * Keeps a two-button radio choice of camera mode in step with the editor's world model. When a
 * project opens or closes, the panel is enabled only if a world model exists, and it selects the
 * button that matches the stored camera mode. Selecting a button writes that mode back. The
 * listeners and updateSelection both read the editor given to init.
 */
package ixledex.editor.ui.screen.editor.options.view;

import app.Strings;
import app.CameraController;

import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorSettings;
import ixledex.editor.BonzaiEditor;

import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Lets you choose the editor camera mode.
 */
@WidgetXml("/ixledex/editor/ui/screen/editor/options/view/view-panel.ui.xml")
public class ViewPanel extends Panel implements EditorEventDispatcher.ProjectStateListener {
    private BonzaiEditor editor;

    @BindToName("view-manipulator")
    private RadioButton manipulatorButton;
    @BindToName("view-view")
    private RadioButton freeCameraButton;

    /**
     * Registers for project state changes through the editor's manipulators. The selection is
     * first synced on the next Opened or Closed event, not here.
     */
    public final void init(BonzaiEditor editor) {
        this.editor = editor;
        editor.getManipulators().addProjectListener(this);
    }

    @Override
    public void onProjectStateChanged(EditorEventDispatcher.ProjectState state) {
        // Opened and Closed both resync the buttons; any other state leaves them alone.
        switch (state) {
            case Closed:
            case Opened:
                this.updateSelection();
            default: break;
        }
    }

    private void updateSelection() {
        EditorSettings settings = editor.getWorldModel();
        // A null world model, as when no project is open, disables the whole panel and leaves the
        // buttons as they were.
        boolean enable = settings != null;
        setEnabled(enable);

        if (enable) {
            switch (settings.getCameraMode()) {
                case VolumeManipulator: this.manipulatorButton.setSelected(true); break;
                case FreeCamera: this.freeCameraButton.setSelected(true); break;
                // Other camera modes select neither button.
                default: break;
            }
        }
    }

    @BindAutoInit
    public final void widgetAutoInit() {
        bindTo(this);

        this.manipulatorButton.setTextObject(Strings.manipulatorCamera);
        this.freeCameraButton.setTextObject(Strings.freeCamera);

        // The group makes the two buttons exclusive, so selecting one deselects the other.
        RadioGroup group = new RadioGroup();
        group.add(this.manipulatorButton);
        group.add(this.freeCameraButton);

        this.manipulatorButton.addChangeListener(c -> {
            // Change events may also come from deselection; the isSelected check lets only the
            // newly selected button write its mode.
            if (this.manipulatorButton.isSelected()) {
                this.editor.getWorldModel().setCameraMode(CameraController.CameraMode.VolumeManipulator);
            }
        });
        this.freeCameraButton.addChangeListener(c -> {
            if (this.freeCameraButton.isSelected()) {
                this.editor.getWorldModel().setCameraMode(CameraController.CameraMode.FreeCamera);
            }
        });
    }
}
