/*
 * Shows and edits the committer name and email held in the editor's world settings. widgetAutoInit
 * binds the widgets from the XML layout and sets their texts, then init stores the editor, fills
 * the fields and subscribes to settings and project events. Each edit in either text field is
 * written straight back to the settings object, and a User settings change reloads both fields
 * from it. When a project opens with incomplete settings, the history view is asked to show the
 * user info.
 */
package ixledex.editor.gl.versioning.user;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorText;
import ixledex.editor.UserProfile;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/editor/gl/versioning/user/user-panel.ui.xml")
public class UserPanel extends Panel implements EditorEventDispatcher.ProjectStateListener, EditorEventDispatcher.SettingsListener {

    private BonzaiEditor editor;

    @BindToName("user-commiterlabel")
    private Label commiterLabel;

    @BindToName("user-commiterlabel2")
    private Label commiterNoteLabel;

    @BindToName("user-usernamelabel")
    private Label usernameLabel;

    @BindToName("user-useremaillabel")
    private Label useremailLabel;

    @BindToName("user-username")
    private TextField usernameField;

    @BindToName("user-useremail")
    private TextField useremailField;


    /**
     * Needs the widgets already bound by widgetAutoInit, because refreshFields writes into them;
     * the listeners are registered only after this first fill.
     */
    public final void init(BonzaiEditor editor) {

        this.editor = editor;

        this.refreshFields();

        // listen to changes of settings
        editor.getManipulators().addSettingsListener(this);
        editor.getManipulators().addProjectListener(this);
    }

    @Override
    public void onSettingsStateChanged(EditorEventDispatcher.SettingsState state) {

        EditorEventDispatcher.SettingsState _state = state;

        // Only the User state reloads the fields; every other settings state is ignored.
        switch (_state) {
            case User:
                this.refreshFields();
                break;
        }
    }

    @Override
    public void onProjectStateChanged(EditorEventDispatcher.ProjectState state) {

        EditorEventDispatcher.ProjectState _event = state;

        switch (_event) {
            case Opened:
                // refresh the history when the user settings are incomplete
                if(!editor.getWorldSettings().isComplete()) {

                    editor.getHistory().showUserInfo();
                }
                break;
        }
    }


    /**
     * A null settings object clears both fields and disables the whole panel; otherwise the fields
     * show the stored name and email.
     */
    private void refreshFields() {

        UserProfile settings = editor.getWorldSettings();

        boolean hasProject = settings != null;

        this.usernameField.setText(hasProject ? settings.getName() : null);
        this.useremailField.setText(hasProject ? settings.getEmail() : null);
        this.setEnabled(hasProject);
    }

    @BindAutoInit
    public final void widgetAutoInit() {

        this.bindTo(this);

        this.commiterLabel.setTextObject(EditorText.committerInfo);
        this.commiterNoteLabel.setTextObject(EditorText.committerInfoNote);
        this.usernameLabel.setTextObject(EditorText.committerName);
        this.useremailLabel.setTextObject(EditorText.committerEmail);

        this.usernameField.addChangeListener((ChangeEvent object) -> {

            // Writes to the settings only while isValueAdjusting() is true; any other change
            // notification is ignored.
            if(this.usernameField.isValueAdjusting()) {
                String name = this.usernameField.getText();
                this.editor.getWorldSettings().setName(name);
            }
        });

        this.useremailField.addChangeListener((ChangeEvent object) -> {

            if(this.useremailField.isValueAdjusting()) {
                String email = this.useremailField.getText();
                this.editor.getWorldSettings().setEmail(email);
            }
        });
    }
}
