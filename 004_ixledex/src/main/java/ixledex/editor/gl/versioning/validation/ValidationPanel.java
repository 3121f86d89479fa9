/*
 * Lets the user tag the latest commit of the active project with a name and message once the
 * current release is sealed. init fills the panel and listens for project events, and changes to
 * the current version or to the tags call refresh, which sets visibility and enablement, then
 * updateTagState, which loads any tag already on the latest commit, then updateOkState. Each
 * adjustment of the tag or message field re-runs the OK check and clears the result text.
 * Activating the OK label runs commit, which replaces the tag on the latest commit.
 */
package ixledex.editor.gl.versioning.validation;

import app.Commit;
import app.GitVersionManager;
import app.Release;
import app.Strings;
import app.Tag;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorEventDispatcher;
import ixledex.editor.EditorText;
import ixledex.editor.Project;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/editor/gl/versioning/validation/validation-panel.ui.xml")
public class ValidationPanel extends Panel implements EditorEventDispatcher.ProjectStateListener {

    private BonzaiEditor editor;

    @BindToName("validation-info")
    private Label infoLabel;

    @BindToName("validation-panel")
    private Panel container;

    @BindToName("validation-why")
    private Label whyLabel;

    @BindToName("validation-versionlabel")
    private Label versionLabel;

    @BindToName("validation-version")
    private TextField versionField;

    @BindToName("validation-taglabel")
    private Label tagLabel;

    @BindToName("validation-tag")
    private TextField tagField;

    @BindToName("validation-tagexist")
    private Label tagExistLabel;

    @BindToName("validation-messagelabel")
    private Label messageLabel;

    @BindToName("validation-message")
    private TextField messageField;

    @BindToName("validation-ok")
    private Label okLabel;

    @BindToName("validation-okresult")
    private Label okResultLabel;


    /**
     * The panel is filled before the project listener is added.
     */
    public final void init(BonzaiEditor editor) {

        this.editor = editor;
        this.refresh();

        editor.getManipulators().addProjectListener(this);
    }


    @Override
    public void onProjectStateChanged(EditorEventDispatcher.ProjectState state) {

        EditorEventDispatcher.ProjectState _state = state;

        // HistoryCurrentVersion falls through to HistoryTags, so both refresh the panel; other
        // project states leave it unchanged.
        switch (_state) {
            case HistoryCurrentVersion:
            case HistoryTags:
            this.refresh();
                break;
        }
    }


    private void refresh() {

        Project activeProject = this.editor.getActiveWorld();
        boolean hasProject = activeProject != null;
        boolean showContent;
        // With a project, the must-commit info label is shown and the inner container disabled
        // until the current release is sealed; the version field shows the release's text in
        // either case.
        if(hasProject) {

            Release versionInfo = activeProject.getReleaseState().getCurrentRelease();
            showContent = versionInfo.isSealed();

            this.infoLabel.setVisible(!showContent);
            this.container.setEnabled(showContent);
            this.versionField.setText(versionInfo.toString());

        }
        else {

            this.infoLabel.setVisible(false);
            this.container.setEnabled(false);
            this.versionField.setText(null);
        }

        // The panel as a whole is enabled only with an active project, and updateTagState then
        // reloads the tag fields on its own checks, separate from showContent.
        this.setEnabled(hasProject);
        this.updateTagState();
    }


    private void updateTagState() {

        Project project = this.editor.getActiveWorld();

        boolean hasProject = project != null;
        Release info = hasProject ? project.getReleaseState().getCurrentRelease() : null;

        // info is only dereferenced when hasProject is true, because || stops at the first true
        // operand.
        if(!hasProject || !info.isSealed()) {

            this.tagField.setText(null);
            this.messageField.setText(null);
            this.okLabel.setTextObject(null);
        }
        else {

            GitVersionManager versionmgr = project.getVersionManager();
            Commit latestVersion = versionmgr.getLatestVersion();
            String currentTag = versionmgr.getVersionName(latestVersion);

            // A tag already on the latest commit puts the panel in edit mode with its name and
            // message filled in; without one the fields are cleared and the OK label offers
            // creation.
            if(currentTag != null) {

                this.tagField.setText(currentTag);
                this.messageField.setText(versionmgr.getTagMessage(currentTag));
                this.okLabel.setTextObject(EditorText.tagEdit);
            }
            else {

                this.tagField.setText(null);
                this.messageField.setText(null);
                this.okLabel.setTextObject(EditorText.tagCreate);
            }
        }

        this.updateOkState();
    }


    private void updateOkState() {

        // OK is enabled only when the tag passes isTagValid and the message is non-empty.
        boolean isValid = this.isTagValid() && this.isMessageFilled();
        this.okLabel.setEnabled(isValid);
    }


    private boolean isTagValid() {

        String tag = this.tagField.getText();

        // The normalized tag is written back into the field, so its text can change while the user
        // types.
        if(tag != null) {
            tag = GitVersionManager.normalizeTag(tag);
            this.tagField.setText(tag);
        }

        boolean valid = tag != null && tag.length() > 0;
        if(valid) {

            GitVersionManager versionmgr = this.editor.getActiveWorld().getVersionManager();
            Tag existingTag = versionmgr.getTagObject(tag);

            // A tag name held by a commit that is not the same object as getLatestVersion() shows
            // the warning and fails validation; a tag already on the latest commit passes, which
            // is what allows editing it. Example: "v1" already on the latest commit gives exists
            // false, so valid stays true.
            boolean exists = existingTag != null && existingTag.commit != versionmgr.getLatestVersion();
            this.tagExistLabel.setVisible(exists);

            valid &= !exists;
        }
        else {

            this.tagExistLabel.setVisible(false);
        }

        return valid;
    }


    private boolean isMessageFilled() {

        String pass = this.messageField.getText();
        return pass != null && pass.length() > 0;
    }


    /**
     * Throws IllegalStateException when the current release is already published or does not match
     * the latest commit.
     */
    private void commit() {

        String newtag = this.tagField.getText();
        String message = this.messageField.getText();

        Project project = this.editor.getActiveWorld();

        GitVersionManager versionmgr = project.getVersionManager();

        Release info = project.getReleaseState().getCurrentRelease();
        if(info.isPublished())
            throw new IllegalStateException();

        Commit latestVersion = versionmgr.getLatestVersion();

        if(!info.matches(latestVersion))
            throw new IllegalStateException();

        String currentTag = versionmgr.getVersionName(latestVersion);

        // Records whether a tag existed before it is deleted below; this picks the created or
        // edited wording for the result label.
        boolean createTag = currentTag == null;

        // The old tag is deleted before the new one is created, so renaming "v1" to "v1.0" leaves
        // a single tag on the commit.
        if(currentTag != null) {

            // remove current tag first
            project.getVersionManager().deleteTag(currentTag);
        }

        project.getVersionManager().createTag(latestVersion, newtag, message, null);

        this.okResultLabel.setTextObject(createTag ? EditorText.tagCreated.format(newtag) : EditorText.tagEdited.format(newtag));
    }


    @BindAutoInit
    public final void widgetAutoInit() {

        this.bindTo(this);

        this.whyLabel.setTextObject(EditorText.validationWhy);
        this.versionLabel.setTextObject(EditorText.version);
        this.infoLabel.setTextObject(EditorText.validationMustCommit);
        this.tagLabel.setTextObject(EditorText.tag);
        this.tagExistLabel.setTextObject(EditorText.tagExist);
        this.messageLabel.setTextObject(Strings.message);

        this.tagField.addChangeListener((ChangeEvent object) -> {

            // Clearing the result label keeps an earlier created or edited message from staying
            // visible after further edits.
            if(this.tagField.isValueAdjusting()) {
                this.updateOkState();
                this.okResultLabel.setText(null);
            }
        });

        this.messageField.addChangeListener((ChangeEvent object) -> {

            if(this.messageField.isValueAdjusting()) {
                this.updateOkState();
                this.okResultLabel.setText(null);
            }
        });

        this.okLabel.addActionListener((ActionEvent object) -> {

            this.commit();
        });
    }

}
