/*
 * Collects level export options in an OK/Cancel message box and hands them to the export plugin.
 * init(LevelExportPlugin) fills the platform list, and init(MessageBox) keeps the box so
 * updateSettings can toggle its valid state. Each change in the scene, keystore, gamekit and
 * platform widgets, and each directory picked through the browse callback, copies every widget
 * value into one reused ExportSettings object and rechecks it. Choosing Yes reads the widgets once
 * more and runs the export only if the settings are valid.
 */
package ixledex.editor.plugin.levelexport;

import app.ValidCallback;

import ixledex.editor.EditorText;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;

import java.io.File;

public class ExportDialog extends Hud.MessageBoxContent {

    private LevelExportPlugin exporter;

    /**
     * One instance, overwritten in place by every updateSettings call and passed as is to
     * runExport.
     */
    private final ExportSettings settings = new ExportSettings();

    private MessageBox messageBox;


    @BindToName("levelexport-dirL")
    private Label dirLabel;

    @BindToName("levelexport-dir")
    TextField dirField;

    @BindToName("levelexport-dirB")
    private Label dirBrowseLabel;

    @BindToName("levelexport-sceneL")
    private Label sceneLabel;

    @BindToName("levelexport-scene")
    private TextField sceneField;

    @BindToName("levelexport-keyL")
    private Label keyLabel;

    @BindToName("levelexport-key")
    private TextField keyField;

    @BindToName("levelexport-gamekitL")
    private Label gamekitLabel;

    @BindToName("levelexport-gamekit")
    private CheckButton gamekitCheck;

    @BindToName("levelexport-platformL")
    private Label platformLabel;

    @BindToName("levelexport-platform")
    private ComboBox<String> platformCombo;


    public void init(LevelExportPlugin exporter) {

        this.exporter = exporter;

        String[] platforms = exporter.getEditorHub().getPlatformConfig().getPlatformNames();

        this.platformCombo.setElements(platforms);
    }

    @Override
    public MessageBox.Buttons getMessageType() {
        return MessageBox.Buttons.OkCancel;
    }

    @Override
    public void init(MessageBox messageBox) {

        this.messageBox = messageBox;
        this.updateSettings();
    }

    /**
     * The messageBox check covers calls made before init(MessageBox) has stored the box; the
     * settings are still updated in that case.
     */
    final void updateSettings() {

        this.settings.outputDir = toFile(this.dirField.getText());
        this.settings.sceneClass = nullIfEmpty(this.sceneField.getText());
        this.settings.keystoreClass = nullIfEmpty(this.keyField.getText());
        this.settings.useGamekit = this.gamekitCheck.isSelected();
        this.settings.platform = this.platformCombo.getSelectedElement();

        boolean valid = this.settings.isValid();

        if (this.messageBox != null) {
            this.messageBox.setValid(valid);
        }
    }

    /**
     * Example: "" gives null, "out/levels" gives new File("out/levels").
     */
    private static File toFile(String str) {
        String path = nullIfEmpty(str);
        return path != null ? new File(path) : null;
    }

    /**
     * Turns both null and "" into null, so ExportSettings only has to test for null.
     */
    private static String nullIfEmpty(String str) {
        return str != null && str.length() != 0 ? str : null;
    }

    @Override
    public boolean onChoose(MessageBox.Buttons buttons, MessageBox.Choice choice) {

        // Yes exports, No closes without exporting, and any other choice throws
        // IllegalStateException.
        switch (choice) {
            case Yes:
                return this.finishExport(true);

            case No:
                return this.finishExport(false);

            default:
                throw new IllegalStateException();
        }
    }

    private boolean finishExport(boolean doExport) {

        // Reads the widgets again here rather than relying on the last listener update.
        this.updateSettings();

        if (doExport && this.settings.isValid()) {
            this.exporter.runExport(this.settings);
        }

        // Returns true in every case, including when the export is skipped for invalid settings.
        return true;
    }


    @BindAutoInit
    public final void widgetAutoInit() {

        this.bindTo(this);

        this.dirLabel.setTextObject(EditorText.exportDir);
        this.sceneLabel.setTextObject(EditorText.sceneLoaderClass);
        this.keyLabel.setTextObject(EditorText.keystoreClass);
        this.gamekitLabel.setTextObject(EditorText.useGamekit);
        this.platformLabel.setTextObject(EditorText.platform);

        // dirField gets no change listener; its value reaches the settings through the browse
        // callback below or the next updateSettings call.
        ChangeListener listener = (ChangeEvent object) -> {

            this.updateSettings();
        };

        this.sceneField.addChangeListener(listener);
        this.keyField.addChangeListener(listener);
        this.gamekitCheck.addChangeListener(listener);
        this.platformCombo.addChangeListener(listener);

        this.dirBrowseLabel.addActionListener((ActionEvent object) -> {

            ValidCallback callback = new ValidCallback() {

                // Shows the chosen path in dirField and then recomputes the settings and the box's
                // valid state.
                private void setSelectedFile(File result) {

                    ExportDialog.this.dirField.setText(result.getPath());
                    ExportDialog.this.updateSettings();
                }

                @Override
                public final void onValid(Object result) {

                    this.setSelectedFile((File) result);
                }
            };

            ExportDialog.this.exporter.getEditorHub().browseFile(callback);
        });
    }
}
