/*
 * Builds the model import dialog from a UI XML description and turns what the user enters into a
 * ModelReaderSettings handed to a ValidCallback. The @BindToName fields are filled from that XML
 * in initUi, and the constructor adds the reader and engine option checkboxes and sets the tab and
 * label texts. open stores the callback and fills the controls through applySettings. The open
 * label's action collects the LOD panels, copies the shared advanced controls into every LOD and
 * finishes through completeRequest. cancel and the escape key finish through completeRequest as
 * well, and it clears the callback, so hasCallback reports whether a request is still pending.
 */
package ixledex.tool.ui.importer;

import app.AppContext;
import app.LangListener;
import app.Strings;
import app.ValidCallback;

import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.ui.importer.ReaderOptionCheckBox.ReaderOption;
import ixledex.tool.ui.texeditor.TextureParamPanel;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.math.MathFunc;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.reader.Options;
import com.ixledex.model.util.Optimizer;
import com.ixledex.texture.TextureParam;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TabPanel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.util.Array;
import com.ixledex.visibility.VolumeOptions;
import com.ixledex.visibility.VolumeType;

import java.io.File;
import java.util.function.Predicate;

/**
 * UI element for the model import window.
 */
public final class ModelImportPanel
        implements LangListener
{
    // Fields
    final AppContext appContext;
    /** Is called when the param editor valid it's settings. */
    private ValidCallback<ModelReaderSettings> settingsCallback;

    /** Holds the defined model io settings. */
    private Options defaultOptions;

    // Fields IO UI
    private Panel rootPanel;

    @BindToName("modelimport-tabs")
    private TabPanel mainTabs;
    @BindToName("modelimport-open")
    private Label openLabel;

    /**
     * Tab 0 is titled once in initUi; tabs 1 to 3 take formatted titles in onLangChanged so they
     * follow language changes.
     */
    @BindToName("modelimport-lods")
    private TabPanel lodTabs;
    /**
     * The base model; updateOpenEnabled enables the open label from this panel's validity alone,
     * and its settings object becomes the root that lod1 to lod3 hang from.
     */
    @BindToName("modelimport-lod0")
    private ModelReaderSettingsPanel lod0Panel;
    @BindToName("modelimport-lod1")
    private ModelReaderSettingsPanel lod1Panel;
    @BindToName("modelimport-lod2")
    private ModelReaderSettingsPanel lod2Panel;
    @BindToName("modelimport-lod3")
    private ModelReaderSettingsPanel lod3Panel;

    /**
     * Holds five tabs, indices 0 to 4, titled in initUi.
     */
    @BindToName("modelimport-advancedtab")
    private TabPanel advancedTabs;
    @BindToName("modelimport-lightlabel")
    private Label lightLabel;
    @BindToName("modelimport-light")
    private ComboBox<LightingMode> lightingCombo;
    @BindToName("modelimport-smoothanglelabel")
    private Label smoothAngleLabel;
    @BindToName("modelimport-smoothangle")
    private TextField smoothAngleField;
    @BindToName("modelimport-twosided")
    private CheckBox twoSidedCheck;
    @BindToName("modelimport-cullback")
    private CheckBox cullBackCheck;
    @BindToName("modelimport-mapalpha")
    private CheckBox mapAlphaCheck;
    @BindToName("modelimport-bvlabel")
    private Label boundingVolumeLabel;
    @BindToName("modelimport-box")
    private CheckBox boxCheck;
    @BindToName("modelimport-sphere")
    private CheckBox sphereCheck;
    @BindToName("modelimport-cylinder")
    private CheckBox cylinderCheck;
    @BindToName("modelimport-capsule")
    private CheckBox capsuleCheck;
    @BindToName("modelimport-alphatest")
    private CheckBox alphaTestCheck;
    @BindToName("modelimport-octree")
    private CheckBox octreeCheck;
    /**
     * Shown only while octreeCheck is selected, through its change listener and through
     * populateControls.
     */
    @BindToName("modelimport-octreepanel")
    private Panel octreePanel;
    @BindToName("modelimport-octreesubdivisionlabel")
    private Label octreeSubdivisionLabel;
    @BindToName("modelimport-octreesubdivision")
    private TextField octreeSubdivisionField;
    @BindToName("modelimport-faceperoctreelabel")
    private Label facePerOctreeLabel;
    @BindToName("modelimport-faceperoctree")
    private TextField facePerOctreeField;
    @BindToName("modelimport-octreeminvollabel")
    private Label octreeMinVolLabel;
    @BindToName("modelimport-octreeminvol")
    private TextField octreeMinVolField;
    @BindToName("modelimport-octreeoptimizelabel")
    private Label octreeOptimizeLabel;
    @BindToName("modelimport-octreeoptimize")
    private CheckButton octreeOptimizeCheck;
    @BindToName("modelimport-optimize")
    private CheckBox optimizeCheck;
    /**
     * Receives the checkboxes of optionToggles in array order during initUi.
     */
    @BindToName("modelimport-optionspanel")
    private Panel optionsPanel;

    /** Engine side import settings. */
    @BindToName("modelimport-enginesettingspanel")
    private Panel engineSettingsPanel;

    /** Used to edit texture gen settings. */
    @BindToName("modelimport-textureparam")
    private TextureParamPanel textureParamPanel;

    // Other fields
    /** Array that holds the toggles. */
    private final ReaderOptionCheckBox[] optionToggles;
    /**
     * The checkboxes of these options go into engineSettingsPanel in initUi, and each is refreshed
     * on every language change.
     */
    private final ImporterOption[] engineToggles;

    /**
     * Must be called, to show and start the dialog.
     * @param settings  holds the default reader settings.
     * @param callback  is called when the param editor valid it's settings.
     * @param textureParam holds the initial texture generator options.
     */
    public final void open(ModelReaderSettings settings,
                           ValidCallback<ModelReaderSettings> callback,
                           TextureParam textureParam)
    {
        // The callback is stored before the controls are filled, so hasCallback is true for the
        // whole time the dialog is open; a second open replaces an earlier callback without
        // calling it.
        this.settingsCallback = callback;
        applySettings(settings, textureParam);
    }
    /**
     * Sets the default {@link Options} used when no settings are given,
     * by default they are taken from a new {@link ModelReaderSettings}.
     * @param c the defaults.
     */
    public final void setDefaultOptions (Options c)
    {
        // Read only by applySettings when open gets null settings; leaving it null falls back to
        // the options of a fresh ModelReaderSettings.
        defaultOptions = c;
    }
    /**
     * Disables the id fields in the import window.
     */
    public final void lockIdFields ()
    {
        // All four LOD panels are locked together, so lod1 to lod3 cannot be edited where the base
        // id can't.
        lod0Panel.setIdEditable(false);
        lod1Panel.setIdEditable(false);
        lod2Panel.setIdEditable(false);
        lod3Panel.setIdEditable(false);
    }
    /**
     * Returns true if this dialog is in use.
     * @return true if this dialog is in use.
     */
    public final boolean hasCallback()
    {
        // True from open until completeRequest runs through a confirm or a cancel.
        return settingsCallback != null;
    }
    /**
     * Always returns false.
     * @return false.
     */
    private boolean isDirty()
    {
        return false;
    }
    /**
     * Cancels the request.
     */
    public final void cancel()
    {
        // Passing null makes completeRequest call onCancel instead of onValid; the escape key
        // listener also ends up here.
        completeRequest(null);
    }

    /**
     * A null argument means cancel. With no callback stored, nothing is called, so a second cancel
     * or confirm after completion has no effect.
     */
    private void completeRequest(ModelReaderSettings settings)
    {
        if (settingsCallback != null)
        {
            if (settings != null)
                settingsCallback.onValid(settings);
            else
                settingsCallback.onCancel();
        }
        // Cleared after notifying, so one request never gets more than one onValid or onCancel.
        settingsCallback = null;
    }

    // Functions
    /**
     * Opens a file chooser with the given filters.
     * @param callback   is called when the user selected a file.
     * @param flags      the selectable file filters.
     * @param filter     the selected file filter.
     */
    final void openFileChooser(ValidCallback<File> callback, Array<Predicate<File>> flags,
                               Predicate<File> filter)
    {
        // Package-private so helper classes in this package can open the hud's browser with their
        // own filter list and preselected filter.
        appContext.getHud().browseFiles(callback, flags, filter, false);
    }

    /**
     * Builds a one-filter browser call; the test matches the raw name suffix without adding a dot
     * and with case kept, so "obj" accepts "model.obj" and a directory but rejects "MODEL.OBJ".
     * Accepting directories lets the user move through folders.
     */
    private void chooseFileByExtension(ValidCallback<File> callback, String extension)
    {
        Predicate<File> predicate = new Predicate<File>()
        {
            @Override
            public boolean test (File value)
            {
                if(value.getName().endsWith(extension)) return true;
                if(value.isDirectory()) return true;
                return false;
            }
        };

        // The same predicate is both the only entry of the filter list and the selected filter.
        Array<Predicate<File>> array = new Array<>(1);
        array.add(predicate);
        appContext.getHud().browseFiles(callback, array, predicate, false);
    }

    //**********************************************************************************************
    //                                  MODEL FILE CHOOSER
    /**
     * Opens the model file selection dialog.
     * @param callback receives the selected file or null.
     */
    private void chooseModelFile(ValidCallback<File> callback)
    {
        // Passes a null filter to browseFile.
        appContext.getHud().browseFile(callback, null);
    }
    //**********************************************************************************************
    //                                  TEXT FILE CHOOSER
    private void chooseTextFile(ValidCallback<File> callback)
    {
        // Limits the browser to the "txt" extension, with the localized animation split text
        // passed along with it.
        appContext.getHud().browseFileByExtension(callback, "txt", Strings.animationSplitTxt.getText());
    }
    //**********************************************************************************************
    //                                   EVERY FILE CHOOSER
    /**
     * Opens the file selection dialog.
     * @param callback   receives the selected file or null.
     */
    private void chooseAnyFile(ValidCallback<File> callback)
    {
        // Same call as chooseModelFile: browseFile with a null filter.
        appContext.getHud().browseFile(callback, null);
    }

    private Predicate<File> getFileFilter()
    {
        // Returns whatever filter is currently selected in the hud's shared browser, not one kept
        // by this panel.
        return appContext.getHud().getBrowser().getSelectedFilter();
    }
    //**********************************************************************************************
    //                                  INIT METHODS
    //**********************************************************************************************
    public ModelImportPanel(AppContext appContext)
    {
        // The order matters: both toggle arrays must exist before initUi adds their checkboxes,
        // and the language listener is added only after every widget is bound.
        this.appContext = appContext;
        // Twelve reader option toggles; their order here is the order of their checkboxes in
        // optionsPanel, and populateControls and applyControlsTo go through them in turn.
        this.optionToggles = new ReaderOptionCheckBox[] {
                new ReaderOptionCheckBox(ReaderOption.reader3dsSwapPos),
                new ReaderOptionCheckBox(ReaderOption.readerFbxExtractTexture),
                new ReaderOptionCheckBox(ReaderOption.readerFbxHighAccuracyDoubleConversion),
                new ReaderOptionCheckBox(ReaderOption.readerFbxNormals),
                new ReaderOptionCheckBox(ReaderOption.readerFbxFixSkin),
                new ReaderOptionCheckBox(ReaderOption.readerMd3SwapPos),
                new ReaderOptionCheckBox(ReaderOption.readerObjMergeMesh),
                new ReaderOptionCheckBox(ReaderOption.readerObjMultipleSmoothGroup),
                new ReaderOptionCheckBox(ReaderOption.readerObjNormals),
                new ReaderOptionCheckBox(ReaderOption.readerDaeNormals),
                new ReaderOptionCheckBox(ReaderOption.readerDaeNormalsFix),
                new ReaderOptionCheckBox(ReaderOption.ignoreBlackMaterialFix),
        };
        // Three engine option toggles.
        this.engineToggles = new ImporterOption[] {
                ImporterOption.alphaCoverage,
                ImporterOption.writerNormals,
                ImporterOption.writer3dsSwapPos,
        };

        initUi();

        // Register for language changes
        appContext.getLangManager().addListener(this);
    }

    private void initUi()
    {
        // bindTo(this) must follow straight after loading, because every later line uses the bound
        // fields.
        rootPanel = (Panel) WidgetLoader.readWidget(appContext, "/ixledex/tool/ui/importer/model-import.ui.xml", true);
        rootPanel.bindTo(this);
        // Key code 27 cancels the pending request; returning true marks the event as handled, and
        // any other key returns false.
        rootPanel.addKeyListener(new KeyListener()
        {
            @Override
            public boolean keyPressed(KeyEvent event)
            {
                // 27 = escape
                if (event.getKeyCode() == 27)
                {
                    cancel();
                    return true;
                }
                return false;
            }
        });
        // Tabs
        lod0Panel.setHost(this);
        lod1Panel.setHost(this);
        lod2Panel.setHost(this);
        lod3Panel.setHost(this);

        // Additional Label of checkboxes
        Label twoSidedLabel = (Label) twoSidedCheck.getAdditionalWidget();
        Label cullBackLabel = (Label) cullBackCheck.getAdditionalWidget();
        Label mapAlphaLabel = (Label) mapAlphaCheck.getAdditionalWidget();
        Label alphaTestLabel = (Label) alphaTestCheck.getAdditionalWidget();
        Label octreeLabel = (Label) octreeCheck.getAdditionalWidget();
        Label optimizeLabel = (Label) optimizeCheck.getAdditionalWidget();
        // Add check boxes of the model reader options to the panel
        for (int i = 0; i < optionToggles.length; i++)
        {
            CheckBox checkBox = optionToggles[i].getCheckBox();
            optionsPanel.add(checkBox);
        }

        // Lighting
        lightingCombo.setElements(LightingMode.values());
        lightingCombo.setSelectedElement(LightingMode.Default);

        // Texture params
        textureParamPanel.init(appContext, null, null, null);
        textureParamPanel.setTargetVisible(false);

        // Engine settings
        for (int i = 0; i < engineToggles.length; i++)
        {
            CheckBox checkBox = engineToggles[i].getCheckBox();
            engineSettingsPanel.add(checkBox);
        }

        // Set names
        lodTabs.setTabTitle(0, Strings.lodBase);

        advancedTabs.setTabTitle(0, Strings.lighting);
        advancedTabs.setTabTitle(1, Strings.material);
        advancedTabs.setTabTitle(2, Strings.visibility);
        advancedTabs.setTabTitle(3, Strings.optimization);
        advancedTabs.setTabTitle(4, Strings.options);

        mainTabs.setTabTitle(0, Strings.model);
        mainTabs.setTabTitle(1, Strings.advanced);
        mainTabs.setTabTitle(2, Strings.texParam);
        mainTabs.setTabTitle(3, Strings.engineParams);

        openLabel.setTextObject(Strings.openModel);
        boundingVolumeLabel.setTextObject(Strings.bvgen);

        boxCheck.setTextObject(Strings.box);
        sphereCheck.setTextObject(Strings.sphere);
        cylinderCheck.setTextObject(Strings.cylinder);
        capsuleCheck.setTextObject(Strings.capsule);

        // Box only is the starting bounding volume choice. open with null settings doesn't reset
        // these boxes, so they keep these values or those left by an earlier open.
        boxCheck.setSelected(true);
        sphereCheck.setSelected(false);
        cylinderCheck.setSelected(false);
        capsuleCheck.setSelected(false);

        lightLabel.setTextObject(Strings.lighting);
        smoothAngleLabel.setTextObject(Strings.lightingSmoothAngle);
        twoSidedLabel.setTextObject(Strings.twoSided);
        cullBackLabel.setTextObject(Strings.cullBack);
        mapAlphaLabel.setTextObject(Strings.useTextureA);
        alphaTestLabel.setTextObject(Strings.forceATest);
        octreeLabel.setTextObject(Strings.spacePartioning);
        optimizeLabel.setTextObject(Strings.optimize);

        octreeSubdivisionLabel.setTextObject(Strings.maxSubdivision);
        facePerOctreeLabel.setTextObject(Strings.maxFaces);
        octreeMinVolLabel.setTextObject(Strings.minVolume);
        octreeOptimizeLabel.setTextObject(Strings.optimize);
        
        // onLangChanged runs once here so the formatted LOD titles and toggle labels are set
        // before any language change happens.
        bindListeners();
        onLangChanged();
    }

    private void bindListeners()
    {
        // Each LOD is attached only if the one before it was attached and it is valid itself, so
        // with lod1 valid, lod2 invalid and lod3 valid, only lod1 is kept. applyControlsTo then
        // copies the shared advanced controls into every attached LOD and ignores the null ones.
        openLabel.addActionListener(event ->
        {
            ModelReaderSettings settings = lod0Panel.toSettings();
            if (lod1Panel.isReaderSettingsValid())
            {
                settings.lod1 = lod1Panel.toSettings();
                if (lod2Panel.isReaderSettingsValid())
                {
                    settings.lod2 = lod2Panel.toSettings();
                    if (lod3Panel.isReaderSettingsValid())
                        settings.lod3 = lod3Panel.toSettings();
                }
            }
            applyControlsTo(settings);
            applyControlsTo(settings.lod1);
            applyControlsTo(settings.lod2);
            applyControlsTo(settings.lod3);
            completeRequest(settings);
        });

        // Keeps the octree detail fields visible only while space partitioning is checked.
        octreeCheck.addChangeListener(event ->
        {
            octreePanel.setVisible(octreeCheck.isSelected());
        });
    }

    /*
     * @see LangListener.onLangChanged()
     */
    @Override
    public final void onLangChanged()
    {
        // Tabs 1 to 3 use the lodi pattern filled with the tab's number.
        lodTabs.setTabTitle(1, Strings.lodi.format(1));
        lodTabs.setTabTitle(2, Strings.lodi.format(2));
        lodTabs.setTabTitle(3, Strings.lodi.format(3));

        for (int i = 0; i < optionToggles.length; i++)
            optionToggles[i].updateLabel();
        for (int i = 0; i < engineToggles.length; i++)
            engineToggles[i].refresh();
    }

    final void updateOpenEnabled()
    {
        // Only the base LOD decides whether the import can be confirmed; invalid extra LODs are
        // simply left out when settings are collected.
        openLabel.setEnabled(lod0Panel.isReaderSettingsValid());
    }

    private void applySettings(ModelReaderSettings settings, TextureParam textureParam)
    {
        // Every open starts on the first main tab and the base LOD tab, whatever the user had
        // selected last time.
        mainTabs.setTabSelected(0);
        lodTabs.setTabSelected(0);
        // With settings, all controls are filled from them. Without settings, only the reader
        // option toggles are reset, and the other advanced controls keep their current values.
        if (settings != null)
        {
            // Set the base model
            lod0Panel.fromSettings(settings);
            // Set the additional lods
            lod1Panel.fromSettings(settings.lod1);
            lod2Panel.fromSettings(settings.lod2);
            lod3Panel.fromSettings(settings.lod3);

            // Fills the advanced settings
            populateControls(settings);
        }
        else
        {
            // The default options are only read here and never written, so the toggles take their
            // state from them without changing them.
            Options options = defaultOptions != null? defaultOptions: new ModelReaderSettings().options;
            // Model reader settings
            for (int i = 0; i < optionToggles.length; i++)
                optionToggles[i].setOptions(options);
        }
        // Texture params
        textureParamPanel.init(appContext, null, null, textureParam);
        lod0Panel.isReaderSettingsValid();
        // Sets the open label's starting state for the newly filled base panel.
        updateOpenEnabled();
    }
    /**
     * Fills the check boxes and text fields in the dialog from the given settings.
     * @param settings the source settings.
     */
    private void populateControls(ModelReaderSettings settings)
    {
        // Adv settings
        lightingCombo.setSelectedElement(settings.lighting);
        // The field shows the value after MathFunc.toDegrees; applyControlsTo reads it back
        // through MathFunc.toRadians, so the field and the settings use different units.
        smoothAngleField.setText(Float.toString(MathFunc.toDegrees(settings.lightingSmoothAngle)));

        // boundingVolumeGenerated is a bit mask, and each checkbox shows one VolumeType bit; a
        // mask with the BOX and SPHERE bits checks exactly those two boxes.
        boxCheck.setSelected(VolumeOptions.isOfType(settings.boundingVolumeGenerated, VolumeType.BOX));
        sphereCheck.setSelected(VolumeOptions.isOfType(settings.boundingVolumeGenerated, VolumeType.SPHERE));
        cylinderCheck.setSelected(VolumeOptions.isOfType(settings.boundingVolumeGenerated, VolumeType.CYLINDER));
        capsuleCheck.setSelected(VolumeOptions.isOfType(settings.boundingVolumeGenerated, VolumeType.CAPSULE));

        octreeSubdivisionField.setText(Integer.toString(settings.octreeMaxSubdivisions));
        facePerOctreeField.setText(Integer.toString(settings.octreeMaxFaces));
        octreeMinVolField.setText(Float.toString(settings.octreeMinVolume));
        octreeOptimizeCheck.setSelected(settings.octreeOptimizeMesh);
        // The panel's visibility is set here together with the checkbox, so both agree after
        // filling.
        octreePanel.setVisible(settings.spacePartitioning);
        octreeCheck.setSelected(settings.spacePartitioning);

        // Only whether an optimizer exists is shown; applyControlsTo builds a new one on confirm,
        // so the details of the given optimizer are not kept.
        optimizeCheck.setSelected(settings.optimizer != null);
        twoSidedCheck.setSelected(settings.options.isTwoSided());
        cullBackCheck.setSelected(settings.options.isCullBackFace());
        mapAlphaCheck.setSelected(settings.options.isUseDiffuseAlpha());
        alphaTestCheck.setSelected(settings.options.isForceAlphaTest());

        // Model reader settings
        for (int i = 0; i < optionToggles.length; i++)
            optionToggles[i].setOptions(settings.options);
    }
    /**
     * Creates a complete reader settings by reading all fields in the dialog.
     * @return the created settings object.
     */
    private ModelReaderSettings toSettings()
    {
        ModelReaderSettings settings = lod0Panel.toSettings();
        if (lod1Panel.isReaderSettingsValid())
        {
            settings.lod1 = lod1Panel.toSettings();
            if (lod2Panel.isReaderSettingsValid())
            {
                settings.lod2 = lod2Panel.toSettings();
                if (lod3Panel.isReaderSettingsValid())
                    settings.lod3 = lod3Panel.toSettings();
            }
        }
        applyControlsTo(settings);
        applyControlsTo(settings.lod1);
        applyControlsTo(settings.lod2);
        applyControlsTo(settings.lod3);
        return settings;
    }
    /**
     * Applies the settings, which are defined in the dialog to the source settings.
     * @param settings the source settings object.
     */
    private void applyControlsTo(ModelReaderSettings settings)
    {
        // Lets callers pass lod1 to lod3 directly, even when those LODs were not attached and are
        // still null.
        if(settings == null)
            return;

        settings.lighting = lightingCombo.getSelectedElement();
        // 0 is the fallback passed in for text that cannot be read as a float.
        settings.lightingSmoothAngle = MathFunc.toRadians(smoothAngleField.getTextAsFloatOrSet(0));

        // Reset to zero before OR-ing, so an unchecked type is cleared and all boxes unchecked
        // gives a mask of 0; box plus capsule gives BOX.volumeOptions | CAPSULE.volumeOptions.
        settings.boundingVolumeGenerated = 0;
        if (boxCheck.isSelected())
            settings.boundingVolumeGenerated |= VolumeType.BOX.volumeOptions;
        if (sphereCheck.isSelected())
            settings.boundingVolumeGenerated |= VolumeType.SPHERE.volumeOptions;
        if (cylinderCheck.isSelected())
            settings.boundingVolumeGenerated |= VolumeType.CYLINDER.volumeOptions;
        if (capsuleCheck.isSelected())
            settings.boundingVolumeGenerated |= VolumeType.CAPSULE.volumeOptions;
        settings.spacePartitioning = octreeCheck.isSelected();

        // Each fallback is the target's own current value, so unreadable text leaves a LOD's
        // earlier octree numbers in place. With partitioning off, the fields are ignored and fixed
        // values are written instead.
        if (settings.spacePartitioning)
        {
            settings.octreeMaxSubdivisions = octreeSubdivisionField.getTextAsIntOrSet(settings.octreeMaxSubdivisions);
            settings.octreeMaxFaces = facePerOctreeField.getTextAsIntOrSet(settings.octreeMaxFaces);
            settings.octreeMinVolume = octreeMinVolField.getTextAsFloatOrSet(settings.octreeMinVolume);
            settings.octreeOptimizeMesh = octreeOptimizeCheck.isSelected();
        }
        else
        {
            settings.octreeMaxSubdivisions = -1;
            settings.octreeMaxFaces = -1;
            settings.octreeMinVolume = -1;
            settings.octreeOptimizeMesh = true;
        }

        // Model importer options
        for (int i = 0; i < optionToggles.length; i++)
            optionToggles[i].applyTo(settings.options);

        // Material settings
        settings.options.setTwoSided(twoSidedCheck.isSelected());
        settings.options.setCullBackFace(cullBackCheck.isSelected());
        settings.options.setUseDiffuseAlpha(mapAlphaCheck.isSelected());
        settings.options.setForceAlphaTest(alphaTestCheck.isSelected());

        // A new optimizer is built for each LOD from that LOD's own animated flag. The vertex
        // range flag reads the high accuracy option, which the toggle loop above has just written,
        // so that loop must stay before this block.
        if (optimizeCheck.isSelected())
        {
            settings.optimizer = Optimizer.getBestOptions(settings.animated);
            settings.optimizer.setOptimizeVertexRange(settings.options.isReaderFbxHighAccuracyDoubleConversion());
        }
        else
            settings.optimizer = null;
    }
    //**********************************************************************************************
    //                                  GETTERS AND SETTERS
    //**********************************************************************************************
    private AppContext getAppContext()
    {
        return appContext;
    }

    public final Panel getPanel()
    {
        // The root widget loaded from the XML, for the caller to place and show.
        return rootPanel;
    }

    /**
     * The file filter of the import panel's animation rows: folders and the files of one extension
     * (not case-sensitive), shown under the label "*.ext".
     */
    static final class ExtensionFilter implements Predicate<File> {

        private final ModelImportPanel owner;
        private final String extension;

        ExtensionFilter(ModelImportPanel owner, String extension) {
            this.owner = owner;
            this.extension = extension;
        }

        @Override
        public final String toString() {
            return "*." + extension;
        }

        @Override
        public final boolean test(File file) {
            // The extension gets a dot in front and both sides are lowercased, so extension "Obj"
            // accepts "model.OBJ" and any directory but rejects "myobj".
            return file.isDirectory() || file.getName().toLowerCase().endsWith("." + extension.toLowerCase());
        }
    }
}
