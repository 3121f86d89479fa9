/*
 * Presents an XML-bound panel where the user picks a model file and its companion inputs (texture,
 * key file, weapon, animation files, animation split list), and converts between those widgets and
 * a ModelReaderSettings object. setHost must run first: it binds the named widgets, sets their
 * localized text, installs the file-chooser handlers and registers the panel for language changes.
 * The chosen model stream decides the ModelFormat through currentFormat, and updateVisibility
 * shows or hides widget groups from that format's flags and sizes the animation rows from its
 * maxBones. fromSettings fills the widgets from a settings object, and toSettings builds a fresh
 * one from them, reading the key file's bytes and renaming the model stream for character loads.
 */
package ixledex.tool.ui.importer;

import app.LangListener;
import app.Strings;
import app.ValidCallback;

import ixledex.tool.io.FileUtils;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.reader.AnimationSplitInfo;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * The package-visible fields hold the current file choices. Every BindToName field is filled by
 * bindTo in setHost and is null until then.
 */
@WidgetXml("/ixledex/tool/ui/importer/reader-settings-panel.ui.xml")
public class ModelReaderSettingsPanel extends Panel implements LangListener {
    /**
     * Supplies the file choosers, the app context and updateOpenEnabled, which is called after
     * each change of the model stream.
     */
    ModelImportPanel host;
    /**
     * The chosen model file. Null means no model is chosen, and currentFormat then returns
     * ModelFormat.none.
     */
    Stream stream;
    Stream textureStream;
    Stream weaponStream;
    /**
     * Only the File is kept here; its bytes are read in toSettings.
     */
    File keyFile;
    /**
     * Upper bound on animation rows, copied from the current format's maxBones. A value of 0 or
     * less makes updateVisibility remove every row.
     */
    private int maxAnimationWidgets;
    /**
     * The parsed split list, or null. setAnimationSplits keeps it and animationSplitList on the
     * same array.
     */
    private AnimationSplitInfo[] animationSplits;
    /**
     * Rows in insertion order; the row at position i has index i and sits at gridY -i.
     */
    private final Array<AnimationWidget> animationWidgets = new Array();

    @BindToName("readersettings-modelB") private Label modelLabel;
    @BindToName("readersettings-modelTF") private TextField modelPathField;
    @BindToName("readersettings-animatedCB") private CheckBox animatedCheckBox;
    @BindToName("readersettings-animatedL") private Label animatedLabel;
    @BindToName("readersettings-animationSplitL") private Label animationSplitLabel;
    @BindToName("readersettings-animationSplitP") private Panel animationSplitPanel;
    @BindToName("readersettings-animationSplitIndexL") private Label animationSplitIndexLabel;
    @BindToName("readersettings-animationSplitIndexTF") private TextField animationSplitIndexField;
    @BindToName("readersettings-animationSplitInfoL") private Label animationSplitInfoLabel;
    @BindToName("readersettings-animationSplitInfoB") private Label splitInfoFromLabel;
    @BindToName("readersettings-animationSplitInfoFormatL") private Label splitInfoFormatLabel;
    @BindToName("readersettings-animationSplitList") private List<AnimationSplitInfo> animationSplitList;
    @BindToName("readersettings-modelIdCB") private CheckBox modelIdCheckBox;
    @BindToName("readersettings-modelIdTF") private TextField modelIdField;
    @BindToName("readersettings-textureB") private Label textureLabel;
    @BindToName("readersettings-textureTF") TextField textureField;
    @BindToName("readersettings-decryptB") private Label decryptLabel;
    @BindToName("readersettings-decryptTF") TextField decryptField;
    @BindToName("readersettings-animationsP") private Panel animationsPanel;
    @BindToName("readersettings-infoLabel") private Label infoLabel;
    @BindToName("readersettings-characterP") private Panel characterPanel;
    @BindToName("readersettings-qualityL") private Label qualityLabel;
    @BindToName("readersettings-qualityTF") private TextField qualityField;
    @BindToName("readersettings-skinL") private Label skinLabel;
    @BindToName("readersettings-skinTF") private TextField skinField;
    @BindToName("readersettings-openWeaponB") private Label openWeaponLabel;
    @BindToName("readersettings-weaponTF") TextField weaponField;
    @BindToName("readersettings-charaterL") private Label characterLabel;
    @BindToName("readersettings-characterCB") private CheckBox characterCheckBox;
    @BindToName("readersettings-heightmapP") private Panel heightmapPanel;
    @BindToName("readersettings-heightL") private Label heightLabel;
    @BindToName("readersettings-heightTF") private TextField heightField;
    @BindToName("readersettings-gridwidthL") private Label gridWidthLabel;
    @BindToName("readersettings-gridwidthTF") private TextField gridWidthField;
    @BindToName("readersettings-gridheightL") private Label gridHeightLabel;
    @BindToName("readersettings-gridheightTF") private TextField gridHeightField;
    @BindToName("readersettings-maxfacesL") private Label maxFacesLabel;
    @BindToName("readersettings-maxfacesTF") private TextField maxFacesField;

    final void setHost(ModelImportPanel host) {
        this.host = host;
        // Must precede every line below, since they all dereference the bound widget fields.
        bindTo(this);
        characterCheckBox.setTextObject(Strings.loadCharacter);
        modelLabel.setTextObject(Strings.openModel);
        modelIdCheckBox.setTextObject(Strings.optModelId);
        animatedLabel.setTextObject(Strings.animation);
        animatedCheckBox.setTextObject(Strings.animated);
        animationSplitLabel.setTextObject(Strings.animationSplit);

        animationSplitIndexLabel.setTextObject(Strings.index);

        animationSplitInfoLabel.setTextObject(Strings.info);
        splitInfoFromLabel.setTextObject(Strings.splitInfoFrom);
        splitInfoFormatLabel.setTextObject(Strings.splitInfoFormat);

        textureLabel.setTextObject(Strings.openTexture);
        decryptLabel.setTextObject(Strings.decryptKey);
        characterLabel.setTextObject(Strings.character);
        skinLabel.setTextObject(Strings.skin);
        qualityLabel.setTextObject(Strings.quality);
        heightLabel.setTextObject(Strings.heightmapHeight);
        gridWidthLabel.setTextObject(Strings.heightmapGridW);
        gridHeightLabel.setTextObject(Strings.heightmapGridD);
        maxFacesLabel.setTextObject(Strings.heightmapMaxFaces);

        // Starts with split index 0 and an empty split list, so toSettings has defined values
        // before any file is loaded.
        animationSplitIndexField.setText("0");
        setAnimationSplits((AnimationSplitInfo[])null);
        // Alias of this, used by the lambdas below.
        ModelReaderSettingsPanel panel = this;
        // On a choice, the browser's current filter is stored so the next open preselects it. A
        // stream is then built, and the path field, the host's open state and visibility are
        // refreshed. Cancel drops any previous model choice.
        modelLabel.addActionListener((event) -> {
            panel.host.openFileChooser(new ValidCallback() {
                @Override
                public final void onValid(Object o) {
                    File file = (File) o;
                    ModelFormat.setSelectedFilter(host.appContext.getHud().getBrowser().getSelectedFilter());
                    ModelReaderSettingsPanel.this.stream = new Stream(file.getPath());
                    // The boolean result is ignored; the call is made because it rewrites the path
                    // field.
                    isReaderSettingsValid();
                    host.updateOpenEnabled();
                    updateVisibility();
                }

                @Override
                public final void onCancel() {
                    ModelReaderSettingsPanel.this.stream = null;
                    isReaderSettingsValid();
                    host.updateOpenEnabled();
                    updateVisibility();
                }
            }, ModelFormat.getFilters(), ModelFormat.getSelectedFilter());
        });
        // The id field follows the check box only while the box is enabled, so after
        // setIdEditable(false) its enabled state stays frozen.
        panel.modelIdCheckBox.addChangeListener((event) -> {
            if (panel.modelIdCheckBox.isEnabled()) {
                panel.modelIdField.setEnabled(panel.modelIdCheckBox.isSelected());
            }

        });
        panel.animatedCheckBox.addChangeListener((event) -> {
            panel.updateVisibility();
        });
        // Loads a .txt split list. Cancel clears any list that was already loaded.
        panel.splitInfoFromLabel.addActionListener((event) -> {
            panel.host.appContext.getHud().browseFileByExtension(new ValidCallback() {
                @Override
                public final void onValid(Object o) {
                    File file = (File) o;
                    readAnimationSplits(file);
                }

                @Override
                public final void onCancel() {
                    setAnimationSplits((AnimationSplitInfo[])null);
                }
            }, "txt", Strings.animationSplitTxt.getText());
        });
        // Cancel clears both the stream and the shown path, so the texture is dropped as well.
        panel.textureLabel.addActionListener((event) -> {
            panel.host.appContext.fileChooser().openFile(new ValidCallback() {
                @Override
                public final void onValid(Object o) {
                    File file = (File) o;
                    textureStream = new Stream(file.getPath());
                    textureField.setText(textureStream.getPath());
                }

                @Override
                public final void onCancel() {
                    textureStream = null;
                    textureField.setText("");
                }
            }, null);
        });
        // Stores only the File; toSettings reads its bytes, and fromSettings clears it.
        panel.decryptLabel.addActionListener((event) -> {
            panel.host.appContext.fileChooser().openFile(new ValidCallback() {
                @Override
                public final void onValid(Object o) {
                    File file = (File) o;
                    keyFile = file;
                    decryptField.setText(keyFile.getAbsolutePath());
                }

                @Override
                public final void onCancel() {
                    keyFile = null;
                    decryptField.setText("");
                }
            }, null);
        });
        panel.characterCheckBox.addChangeListener((event) -> {
            panel.updateCharacterEnabled();
        });
        // The filter is built from the format current at click time, so only files of the model's
        // own format are offered for the weapon.
        panel.openWeaponLabel.addActionListener((event) -> {
            ModelFormat format = panel.currentFormat();
            Array filters = new Array();
            filters.add(ModelFormat.createFilter(format));
            panel.host.openFileChooser(new ValidCallback() {
                @Override
                public final void onValid(Object o) {
                    File file = (File) o;
                    ModelReaderSettingsPanel.this.weaponStream = new Stream(file.getPath());
                    ModelReaderSettingsPanel.this.weaponField.setText(ModelReaderSettingsPanel.this.weaponStream.getPath());
                }

                @Override
                public final void onCancel() {
                    ModelReaderSettingsPanel.this.weaponStream = null;
                    ModelReaderSettingsPanel.this.weaponField.setText("");
                }
            }, filters, null);
        });
        // Sets the initial visibility and texts, then subscribes to the menu so onLangChanged
        // reruns on each language change.
        this.updateVisibility();
        this.onLangChanged();
        host.appContext.getMenu().addListener(this);
    }

    // Registers the same listeners as setHost.
    private void bindListeners() {
        modelLabel.addActionListener((event) -> {
            host.openFileChooser(new ValidCallback() {
                @Override
                public final void onValid(Object o) {
                    File file = (File) o;
                    ModelFormat.setSelectedFilter(host.appContext.getHud().getBrowser().getSelectedFilter());
                    ModelReaderSettingsPanel.this.stream = new Stream(file.getPath());
                    // Same result-ignored call as in setHost: it refreshes the path field before
                    // the host re-evaluates its open state.
                    isReaderSettingsValid();
                    host.updateOpenEnabled();
                    updateVisibility();
                }

                @Override
                public final void onCancel() {
                    ModelReaderSettingsPanel.this.stream = null;
                    isReaderSettingsValid();
                    host.updateOpenEnabled();
                    updateVisibility();
                }
            }, ModelFormat.getFilters(), ModelFormat.getSelectedFilter());
        });
        modelIdCheckBox.addChangeListener((event) -> {
            if (modelIdCheckBox.isEnabled()) {
                modelIdField.setEnabled(modelIdCheckBox.isSelected());
            }

        });
        animatedCheckBox.addChangeListener((event) -> {
            updateVisibility();
        });
        splitInfoFromLabel.addActionListener((event) -> {
            host.appContext.getHud().browseFileByExtension(new ValidCallback() {
                @Override
                public final void onValid(Object o) {
                    File file = (File) o;
                    readAnimationSplits(file);
                }

                @Override
                public final void onCancel() {
                    setAnimationSplits((AnimationSplitInfo[])null);
                }
            }, "txt", Strings.animationSplitTxt.getText());
        });
        textureLabel.addActionListener((event) -> {
            host.appContext.fileChooser().openFile(new ValidCallback() {
                @Override
                public final void onValid(Object o) {
                    File file = (File) o;
                    textureStream = new Stream(file.getPath());
                    textureField.setText(textureStream.getPath());
                }

                @Override
                public final void onCancel() {
                    textureStream = null;
                    textureField.setText("");
                }
            }, null);
        });
        decryptLabel.addActionListener((event) -> {
            host.appContext.fileChooser().openFile(new ValidCallback() {
                @Override
                public final void onValid(Object o) {
                    File file = (File) o;
                    keyFile = file;
                    decryptField.setText(keyFile.getAbsolutePath());
                }

                @Override
                public final void onCancel() {
                    keyFile = null;
                    decryptField.setText("");
                }
            }, null);
        });
        characterCheckBox.addChangeListener((event) -> {
            updateCharacterEnabled();
        });
        openWeaponLabel.addActionListener((event) -> {
            ModelFormat format = currentFormat();
            Array filters = new Array();
            filters.add(ModelFormat.createFilter(format));
            host.openFileChooser(new ValidCallback() {
                @Override
                public final void onValid(Object o) {
                    File file = (File) o;
                    ModelReaderSettingsPanel.this.weaponStream = new Stream(file.getPath());
                    ModelReaderSettingsPanel.this.weaponField.setText(ModelReaderSettingsPanel.this.weaponStream.getPath());
                }

                @Override
                public final void onCancel() {
                    ModelReaderSettingsPanel.this.weaponStream = null;
                    ModelReaderSettingsPanel.this.weaponField.setText("");
                }
            }, filters, null);
        });
    }

    @Override
    public final void onLangChanged() {
        // The info text comes from the current format's importInfo, or is empty when it has none.
        // The filters are rebuilt so their descriptions follow the new language, and "MD3" is
        // formatted into the weapon label.
        ModelFormat format = this.currentFormat();
        this.infoLabel.setText(format.importInfo == null ? "" : format.importInfo.getText());
        ModelFormat.initFilters();
        this.openWeaponLabel.setText(Strings.openWeaponx.format(new Object[]{"MD3"}));
    }

    /**
     * Valid exactly when a model stream is set; as a side effect the path field is synced to it,
     * or emptied.
     */
    public final boolean isReaderSettingsValid() {
        boolean valid;
        if (valid = this.stream != null) {
            this.modelPathField.setText(this.stream.getPath());
        } else {
            this.modelPathField.setText("");
        }

        return valid;
    }

    /**
     * Scans the first 20 entries of ModelFormat.formats in order. An entry whose extension matches
     * the stream's extension (ignoring case) wins, and so does a "*" entry, so entries after a "*"
     * are never reached. For example, "Box.OBJ" returns an "obj" entry placed before "*".
     */
    final ModelFormat currentFormat() {
        if (this.stream == null) {
            return ModelFormat.none;
        } else {
            String extension = this.stream.getExtension();
            ModelFormat[] formats = ModelFormat.formats;

            for(int i = 0; i < 20; ++i) {
                ModelFormat format;
                if ((format = formats[i]).extension.equalsIgnoreCase(extension)) {
                    return format;
                }

                // A "*" extension accepts any file.
                if (format.extension.equals("*")) {
                    return format;
                }
            }

            return ModelFormat.none;
        }
    }

    /**
     * Maps format flags to widgets: canRead controls model id, hasVertexColors the texture,
     * hasImportInfo the decrypt key, canWrite the animated box (the split section also needs that
     * box ticked) and hasTangents the heightmap. An "md3" extension shows the character panel.
     */
    final void updateVisibility() {
        ModelFormat format = this.currentFormat();
        boolean canRead = format.canRead;
        boolean hasVertexColors = format.hasVertexColors;
        boolean hasTangents = format.hasTangents;
        boolean hasImportInfo = format.hasImportInfo;
        boolean canWrite = format.canWrite;
        this.maxAnimationWidgets = format.maxBones;
        this.modelIdCheckBox.setVisible(canRead);
        this.modelIdField.setVisible(canRead);
        this.textureLabel.setVisible(hasVertexColors);
        this.textureField.setVisible(hasVertexColors);
        this.decryptField.setVisible(hasImportInfo);
        this.decryptLabel.setVisible(hasImportInfo);
        this.animatedCheckBox.setVisible(canWrite);
        this.animatedLabel.setVisible(canWrite);
        this.animationSplitLabel.setVisible(canWrite && this.animatedCheckBox.isSelected());
        this.animationSplitPanel.setVisible(canWrite && this.animatedCheckBox.isSelected());
        // When rows are allowed, at least one empty row is kept. Otherwise all rows are dropped,
        // together with the streams chosen in them.
        if (this.maxAnimationWidgets > 0) {
            if (this.animationWidgets.isEmpty()) {
                this.addAnimationWidget();
            }
        } else {
            this.clearAnimationWidgets();
        }

        this.characterPanel.setVisible(format.extension.equalsIgnoreCase("md3"));
        // The id field is enabled only when its box is both ticked and enabled.
        this.modelIdField.setEnabled(this.modelIdCheckBox.isSelected() && this.modelIdCheckBox.isEnabled());
        this.heightmapPanel.setVisible(hasTangents);
    }

    /**
     * The quality, skin and weapon inputs are enabled together with the character box.
     */
    private void updateCharacterEnabled() {
        boolean selected = this.characterCheckBox.isSelected();
        this.qualityField.setEnabled(selected);
        this.skinField.setEnabled(selected);
        this.openWeaponLabel.setEnabled(selected);
    }

    /**
     * The new widget's index equals the current size, so rows are numbered 0, 1, 2 and the third
     * row gets gridY -2. The label column fills its cell, and the path column takes all horizontal
     * weight.
     */
    private void addAnimationWidget() {
        AnimationWidget widget = new AnimationWidget(this, this.animationWidgets.size());
        this.animationWidgets.add(widget);
        Constraint constraint = widget.openLabel.getConstraint();
        constraint.gridX = 0;
        constraint.gridY = -widget.index;
        constraint.fillWidth = true;
        constraint.fillHeight = true;
        constraint = widget.pathField.getConstraint();
        constraint.gridX = 1;
        constraint.gridY = -widget.index;
        constraint.weightX = 1.0F;
        constraint.fillWidth = true;
        this.animationsPanel.add(widget.openLabel);
        this.animationsPanel.add(widget.pathField);
        // Sets the new row's texts at once, since rows added later are not otherwise refreshed
        // until the next language change.
        widget.onLangChanged();
    }

    /**
     * Clears the list and the panel together so the two stay in step.
     */
    private void clearAnimationWidgets() {
        this.animationWidgets.clear();
        this.animationsPanel.removeAll();
    }

    /**
     * Appends a row only when every existing row is valid and the count is below the maximum. For
     * example, with a maximum of 3 and two valid rows a third is added; if any row is invalid,
     * nothing is added.
     */
    final void addAnimationWidgetIfNeeded() {
        boolean hasEmpty = false;
        java.util.Iterator<AnimationWidget> iterator = this.animationWidgets.iterator();

        AnimationWidget widget;
        while(iterator.hasNext()) {
            if (!(widget = iterator.next()).isValid()) {
                hasEmpty = true;
                break;
            }
        }

        if (!hasEmpty && this.animationWidgets.size() < this.maxAnimationWidgets) {
            this.addAnimationWidget();
        }

    }

    /**
     * A null argument is treated as a default-constructed settings object.
     */
    public final void fromSettings(ModelReaderSettings settings) {
        if (settings == null) {
            settings = new ModelReaderSettings();
        }

        if (settings.stream != null) {
            this.stream = settings.stream;
            this.modelPathField.setText(settings.stream.getPath());
        } else {
            this.stream = null;
            this.modelPathField.setText("");
        }

        // A non-null id ticks the box; a null id unticks it and empties the field.
        if (settings.id != null) {
            this.modelIdCheckBox.setSelected(true);
            this.modelIdField.setText(settings.id);
        } else {
            this.modelIdCheckBox.setSelected(false);
            this.modelIdField.setText("");
        }

        this.animatedCheckBox.setSelected(settings.animated);
        this.animationSplitIndexField.setText(Integer.toString(settings.animationSplitIndex));
        this.setAnimationSplits(settings.animationSplit);

        // The loop body is empty: the update clause resets each existing row before it is
        // refilled.
        for(java.util.Iterator<AnimationWidget> iterator = this.animationWidgets.iterator(); iterator.hasNext(); iterator.next().reset()) {
        }

        int i;
        Stream stream;
        // Recomputed here because the stream set above may have changed the format.
        this.maxAnimationWidgets = this.currentFormat().maxBones;
        if (this.maxAnimationWidgets > 0) {
            // i is the last filled row index. Starting at -1 puts the primary animation in row 0
            // and additional streams after it. With a primary and two additional streams, rows 0,
            // 1 and 2 are filled; with no primary, additional streams start at row 0. With a
            // maximum of 2 and three additional streams, the loop stops at i = 2.
            i = -1;
            if (settings.animationStream != null) {
                ++i;

                // Makes sure row 0 exists before it is written.
                while(this.animationWidgets.size() <= 0) {
                    this.addAnimationWidget();
                }

                AnimationWidget widget = this.animationWidgets.get(0);
                widget.pathField.setText(settings.animationStream.getPath());
                widget.stream = settings.animationStream;
            }

            if (settings.animationAdditional != null) {
                Stream[] animationAdditional = settings.animationAdditional;
                int length = animationAdditional.length;

                for(int k = 0; k < length; ++k) {
                    stream = animationAdditional[k];
                    ++i;
                    if (i >= this.maxAnimationWidgets) {
                        break;
                    }

                    while(this.animationWidgets.size() <= i) {
                        this.addAnimationWidget();
                    }

                    AnimationWidget widget = this.animationWidgets.get(i);
                    widget.pathField.setText(stream.getPath());
                    widget.stream = stream;
                }
            }
        }

        if (settings.textureStream != null) {
            this.textureStream = settings.textureStream;
            this.textureField.setText(this.textureStream.getPath());
        } else {
            this.textureStream = null;
            this.textureField.setText("");
        }

        // Settings carry key bytes, not a File, so the key choice is always cleared here.
        this.decryptField.setText("");
        this.keyFile = null;
        this.characterCheckBox.setSelected(settings.character);
        this.updateCharacterEnabled();
        // Character fields are copied only when character is set; otherwise they are blanked so
        // toSettings cannot pick up stale values.
        if (settings.character) {
            if (settings.weaponStream != null) {
                this.weaponField.setText(settings.weaponStream.getPath());
            } else {
                this.weaponField.setText("");
            }

            this.weaponStream = settings.weaponStream;
            this.qualityField.setText(settings.qualityName);
            this.skinField.setText(settings.skinName);
        } else {
            this.weaponField.setText("");
            this.weaponStream = null;
            this.qualityField.setText("");
            this.skinField.setText("");
        }

        // Numbers are shown through Float.toString, so 1 appears as "1.0".
        this.heightField.setText(Float.toString(settings.heightmapHeight));
        this.gridWidthField.setText(Float.toString(settings.heightmapGridWidth));
        this.gridHeightField.setText(Float.toString(settings.heightmapGridDepth));
        this.maxFacesField.setText(Integer.toString(settings.heightmapOctreeMaxFaces));
        // Runs last so visibility matches the new stream and animated box. Because rows were
        // already filled above, it adds no extra empty row when some exist.
        this.updateVisibility();
    }

    /**
     * Builds a new object on each call, and defaults remain wherever a section is hidden.
     */
    public ModelReaderSettings toSettings() {
        ModelReaderSettings settings = new ModelReaderSettings();
        settings.stream = this.stream;
        settings.animated = this.animatedCheckBox.isSelected();
        settings.textureStream = this.textureStream;
        // An empty id is sent as null, the same as an unticked box.
        if (this.modelIdCheckBox.isSelected()) {
            settings.id = this.modelIdField.getText();
            if (settings.id.length() == 0) {
                settings.id = null;
            }
        } else {
            settings.id = null;
        }

        // getTextAsIntOrSet receives the fresh object's index as its fallback. When the split
        // section is hidden, index 0 and no list are sent.
        if (this.animationSplitPanel.isVisible()) {
            settings.animationSplitIndex = this.animationSplitIndexField.getTextAsIntOrSet(settings.animationSplitIndex);
            settings.animationSplit = this.animationSplits;
        } else {
            settings.animationSplitIndex = 0;
            settings.animationSplit = null;
        }

        AnimationWidget widget;
        // Row 0 must be valid for any animation stream to be sent, and then animated is forced
        // true. Later valid rows become additional streams in order and invalid ones are skipped:
        // valid, invalid, valid gives primary row 0 and additional [row 2].
        if (!this.animationWidgets.isEmpty()) {
            widget = this.animationWidgets.get(0);
            if (widget.isValid()) {
                settings.animated = true;
                settings.animationStream = widget.stream;
                Array<Stream> temp = new Array();

                int i;
                AnimationWidget widgetAux;
                for(i = 1; i < this.animationWidgets.size(); ++i) {
                    widgetAux = this.animationWidgets.get(i);
                    if (widgetAux.isValid()) {
                        temp.add(widgetAux.stream);
                    }
                }

                if (!temp.isEmpty()) {
                    settings.animationAdditional = new Stream[temp.size()];
                    temp.toArray(settings.animationAdditional);
                } else {
                    settings.animationAdditional = null;
                }

                // Goes on to the key, character and heightmap values below.
            }
        } else {
            settings.animationStream = null;
            settings.animationAdditional = null;
        }

        // A successful read breaks past the null assignment. No key file, or a read failure
        // (logged), yields a null key.
        readKey: {
            if (this.keyFile != null) {
                try {
                    settings.key = FileUtils.readBytes(this.keyFile);
                    break readKey;
                } catch (Throwable e) {
                    Log.printStack(e);
                }
            }

            settings.key = null;
        }

        // Requires the box ticked and the panel visible and enabled, and the panel is only visible
        // for md3 models.
        settings.character = this.characterCheckBox.isSelected() && this.characterPanel.isVisible() && this.characterPanel.isEnabled();
        if (settings.character) {
            // This branch relies on the model stream being non-null and its name containing a dot;
            // otherwise lastIndexOf gives -1 and substring throws.
            String location = settings.stream.getLocation();
            String name = settings.stream.getName();
            String extension = new Stream(name).getExtension();
            String nameNoExt = name.substring(0, name.lastIndexOf("."));
            String prefix;
            // Names starting with head, upper or lower get an empty prefix; others use the text
            // before the first underscore. "knight_body.md3" becomes "knight.md3", and
            // "upper_default.md3" or "model.md3" becomes ".md3".
            if (!nameNoExt.startsWith("head") && !nameNoExt.startsWith("upper") && !nameNoExt.startsWith("lower")) {
                int pivot;
                if ((pivot = nameNoExt.indexOf("_")) != -1) {
                    prefix = nameNoExt.substring(0, pivot);
                } else {
                    prefix = "";
                }
            } else {
                prefix = "";
            }

            // Replaces the chosen model stream with one in the same location named prefix + "." +
            // extension.
            settings.stream = new Stream(location, prefix + "." + extension);
            settings.weaponStream = this.weaponStream;
            settings.qualityName = this.qualityField.getText();
            settings.skinName = this.skinField.getText();
        } else {
            settings.weaponStream = null;
            settings.qualityName = null;
            settings.skinName = null;
        }

        // Each value falls back to the fresh object's default when its text does not parse.
        if (this.heightmapPanel.isVisible() && this.heightmapPanel.isEnabled()) {
            settings.heightmapHeight = this.heightField.getTextAsFloatOrSet(settings.heightmapHeight);
            settings.heightmapGridWidth = this.gridWidthField.getTextAsFloatOrSet(settings.heightmapGridWidth);
            settings.heightmapGridDepth = this.gridHeightField.getTextAsFloatOrSet(settings.heightmapGridDepth);
            settings.heightmapOctreeMaxFaces = this.maxFacesField.getTextAsIntOrSet(settings.heightmapOctreeMaxFaces);
        }

        return settings;
    }

    /**
     * Applies the same prefix rule as the character branch of toSettings, returning only the new
     * name, for example "knight_body.md3" becomes "knight.md3".
     */
    private String normalizeStreamName(String streamName) {
        String extension = (new Stream(streamName)).getExtension();
        String nameNoExt = streamName.substring(0, streamName.lastIndexOf("."));
        String prefix;
        if (!nameNoExt.startsWith("head") && !nameNoExt.startsWith("upper") && !nameNoExt.startsWith("lower")) {
            int pivot;
            if ((pivot = nameNoExt.indexOf("_")) != -1) {
                prefix = nameNoExt.substring(0, pivot);
            } else {
                prefix = "";
            }
        } else {
            prefix = "";
        }

        return prefix + "." + extension;
    }

    /**
     * Lines are trimmed, and only those starting with a quote are parsed; others are ignored.
     */
    private void readAnimationSplits(File file) {
        Array<AnimationSplitInfo> infos = new Array();

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while((line = reader.readLine()) != null) {
                String trimmed;
                StringTokenizer tokenizer;
                int index;
                String name;
                String rest;
                AnimationSplitInfo info;
                // Lines look like: "name" int int int float
                if ((trimmed = line.trim()).length() != 0 && trimmed.charAt(0) == '"') {
                    // 34 is the code of the double quote, so this finds the closing quote. If it
                    // is missing, substring throws outside the inner try, the outer catch logs it,
                    // and reading stops with the lines parsed so far.
                    index = trimmed.indexOf(34, 1);
                    name = trimmed.substring(1, index);
                    rest = trimmed.substring(index + 1);
                    tokenizer = new StringTokenizer(rest);

                    // A line with too few or unparsable tokens is logged and skipped, and the next
                    // line is still read.
                    try {
                        info = new AnimationSplitInfo(name, ParserUtils.parseInt(tokenizer.nextToken()), ParserUtils.parseInt(tokenizer.nextToken()), ParserUtils.parseInt(tokenizer.nextToken()), ParserUtils.parseFloat(tokenizer.nextToken()));
                        infos.add(info);
                    } catch (Throwable e) {
                        Log.printStack(e);
                    }
                }
            }
        } catch (Throwable e) {
            Log.printStack(e);
        }

        // No parsed line leaves the split list null rather than an empty array.
        AnimationSplitInfo[] animationSplitInfos = null;
        if (!infos.isEmpty()) {
            animationSplitInfos = new AnimationSplitInfo[infos.size()];
            infos.toArray(animationSplitInfos);
        }

        this.setAnimationSplits(animationSplitInfos);
    }

    /**
     * Both the field and the list widget take the same array, null included.
     */
    private void setAnimationSplits(AnimationSplitInfo[] split) {
        this.animationSplits = split;
        this.animationSplitList.setElements(split);
    }

    /**
     * Disabling the box freezes the id field through the listener's isEnabled check, and
     * updateVisibility then also disables the field.
     */
    public void setIdEditable(boolean b) {
        this.modelIdCheckBox.setEnabled(b);
    }
}
