/*
 * Options panel shared by every export format. A format panel calls configure to set the file
 * extension, the writer and which options are visible, and ModelExportPanel registers itself
 * through setModelExporter. Choosing an output file through the output label stores modelStream,
 * which is what isValid checks, and asks the owning dialog to refresh its OK button. export then
 * turns the widget states into ModelWriterSettings, clears culling on the model tree and writes
 * the model. It returns ModelReaderSettings for reading the written files back, or null when no
 * file is chosen or writing fails.
 */
package ixledex.tool.plugin.ui.component.model.export;

import app.AppContext;
import app.Bound;
import app.LangChangedEvent;
import app.Lazy;
import app.Logger;
import app.Strings;
import app.Subscribes;
import app.ValidCallback;

import ixledex.tool.io.FileUtils;

import com.ixledex.io.Stream;
import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.log.Log;
import com.ixledex.material.Map;
import com.ixledex.math.Size;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Optimizer;
import com.ixledex.model.writer.IModelWriter;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;
import com.ixledex.util.Array;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

@Lazy
@WidgetXml("/ixledex/tool/plugin/ui/component/model/export/export-panel.ui.xml")
class ExportPanel extends Panel {
	
	/**
	 * Separates width from height in the max texture size field, as in the default 1024x1024.
	 */
	private static final String DEFAULT_SIZE_SEPARATOR = "x";

	/**
	 * Separates the map type names in the filter maps field.
	 */
	private static final String TOKEN_SEPARATOR = ";";

	@Bound
	AppContext engine;
	
	private ModelExportPanel modelExporter;
	
	/**
	 * Set by configure and null until then; it is used in the output label text and passed to the
	 * save dialog as title argument and extension.
	 */
	private String extension;
	
	private IModelWriter writer;
	
	/**
	 * The supports flags are set by configure and hide the options a format lacks; export also
	 * checks the encryption, compression, motions and LZMA flags, so a hidden checkbox for those
	 * has no effect.
	 */
	private boolean supportsEncryption;
	
	private boolean supportsCompression;
	
	private boolean supportsMotions;
	
	private boolean supportsLzma;
	
	private boolean supportsOptimize;
	
	/**
	 * Null until a save file is chosen, and reset to null each time the output label is clicked;
	 * while it is null, isValid is false and export returns null.
	 */
	private Stream modelStream;
	
	private File outputFile;
	
	private int counter;

	/* ui */
	
	@BindToName("exportpanel-outputLabel")
	private Label outputLabel;
	
	@BindToName("exportpanel-output")
	private TextField outputField;
	
	@BindToName("exportpanel-optionsLabel")
	private Label optionsLabel;
	
	@BindToName("exportpanel-optimize")
	private CheckBox optimizeCheck;
	
	@BindToName("exportpanel-optimizepanel")
	private Panel optimizePanel;
	
	@BindToName("exportpanel-comp")
	private Label animCompressionLabel;
	
	@BindToName("exportpanel-comp0")
	private RadioButton compressionNoneRadio;
	
	@BindToName("exportpanel-comp1")
	private RadioButton compressionLightRadio;
	
	@BindToName("exportpanel-comp2")
	private RadioButton compressionMediumRadio;
	
	@BindToName("exportpanel-comp3")
	private RadioButton compressionHeavyRadio;
	
	@BindToName("exportpanel-rmshadervertexattribs")
	private CheckBox removeShaderAttribsCheck;
	
	@BindToName("exportpanel-rmhiden")
	private CheckBox removeHiddenCheck;
	
	@BindToName("exportpanel-rmshadertex")
	private CheckBox removeShaderTexCheck;
	
	@BindToName("exportpanel-rmtex")
	private CheckBox removeTexCheck;
	
	@BindToName("exportpanel-optimizetex")
	private CheckBox optimizeTexCheck;
	
	@BindToName("exportpanel-optimizetexpanel")
	private Panel optimizeTexPanel;
	
	@BindToName("exportpanel-texfmtLabel")
	private Label texFmtLabel;
	
	@BindToName("exportpanel-texfmt")
	private TextField texFmtField;
	
	@BindToName("exportpanel-maxsizeLabel")
	private Label maxSizeLabel;
	
	@BindToName("exportpanel-maxsize")
	private TextField maxSizeField;
	
	@BindToName("exportpanel-texcomp")
	private CheckBox texCompCheck;
	
	@BindToName("exportpanel-glescomp")
	private CheckBox glesCompCheck;
	
	@BindToName("exportpanel-texpow2")
	private CheckBox texPow2Check;
	
	@BindToName("exportpanel-texrmalpha")
	private CheckBox texRmAlphaCheck;
	
	@BindToName("exportpanel-texmergediffop")
	private CheckBox texMergeDiffuseCheck;
	
	@BindToName("exportpanel-texrename")
	private CheckBox texRenameCheck;
	
	@BindToName("exportpanel-rmmapsLabel")
	private Label rmMapsLabel;
	
	@BindToName("exportpanel-rmmaps")
	private TextField rmMapsField;
	
	@BindToName("exportpanel-separateanim")
	private CheckBox separateAnimCheck;
	
	@BindToName("exportpanel-fileComp")
	private CheckBox fileCompCheck;
	
	@BindToName("exportpanel-lzma")
	private CheckBox lzmaCheck;
	
	@BindToName("exportpanel-keyLabel")
	private Label keyLabel;
	
	@BindToName("exportpanel-key")
	private TextField keyField;
	
	@BindToName("exportpanel-extrainfo")
	Label extraInfoLabel;

	/**
	 * Must run before export, since export calls writer directly, and before the output label is
	 * used, since extension names the saved file type.
	 */
	final void configure(String extension, IModelWriter writer, boolean supportsEncryption, boolean supportsCompression, boolean supportsMotions, boolean supportsLzma,
			boolean supportsOptimize) {
		this.extension = extension;
		this.writer = writer;

		this.supportsEncryption = supportsEncryption;
		this.supportsCompression = supportsCompression;
		this.supportsMotions = supportsMotions;
		this.supportsLzma = supportsLzma;
		this.supportsOptimize = supportsOptimize;

		separateAnimCheck.setVisible(supportsMotions);
		fileCompCheck.setVisible(supportsCompression);
		lzmaCheck.setVisible(supportsLzma);
		keyLabel.setVisible(supportsEncryption);
		keyField.setVisible(supportsEncryption);
		optimizeCheck.setVisible(supportsOptimize);
		optimizeTexCheck.setVisible(supportsOptimize);

		// Refreshes the output label with the new extension; the earlier call from widgetAutoInit
		// runs before configure, while extension is still null.
		onLangChanged();
	}
	
	public final boolean isValid() {
		if (modelStream == null) {
			return false;
		}
		
		return true;
	}
	
	public final ModelReaderSettings export(Model model) {
		if (modelStream == null) {
			return null;
		}
		
		ModelWriterSettings writerSettings = new ModelWriterSettings();
		writerSettings.stream = modelStream;
		// A chosen key file is read below, where a read failure is logged like a write failure.
		writerSettings.key = null;
		// Compression and LZMA are only requested when the format supports them and the box is
		// ticked.
		writerSettings.compressed = supportsCompression && fileCompCheck.isSelected();
		writerSettings.lzmaCompression = supportsLzma && lzmaCheck.isSelected();
		
		if (optimizeCheck.isSelected()) {
			// The optimizer starts from the options Optimizer picks for this model, and the four
			// removal checkboxes then override those settings.
			writerSettings.optimizer = Optimizer.getBestOptions(model);
			writerSettings.optimizer.setRemoveUnusedShaderVertexAttributes(removeShaderAttribsCheck.isSelected());
			writerSettings.optimizer.setRemoveHiddenObject(removeHiddenCheck.isSelected());
			writerSettings.optimizer.setRemoveAdvancedMaps(removeShaderTexCheck.isSelected());
			writerSettings.optimizer.setRemoveMapNotLoaded(removeTexCheck.isSelected());

			// Radio buttons map to levels: None gives -1, Light 0, Medium 1 and Heavy 2; -1 is
			// also the result when no radio is selected.
			int compressionLevel = -1;
			if (compressionLightRadio.isSelected()) {
				compressionLevel = 0;
			} else if (compressionMediumRadio.isSelected()) {
				compressionLevel = 1;
			} else if (compressionHeavyRadio.isSelected()) {
				compressionLevel = 2;
			}

			writerSettings.optimizer.setAnimationCompressionLevel(compressionLevel);
		} else {
			writerSettings.optimizer = null;
		}
		
		if (optimizeTexCheck.isSelected()) {
			String imageFmt = texFmtField.getText();
			// An empty format field is passed on as null rather than as an empty string.
			imageFmt = emptyToNull(imageFmt);
			
			// The max size and map filter texts are parsed here; a malformed size becomes null and
			// unknown map names are dropped, so bad input is ignored instead of aborting the
			// export.
			writerSettings.setTextureWriterOptions(imageFmt, texCompCheck.isSelected(), glesCompCheck.isSelected(), texPow2Check.isSelected(), parseSize(maxSizeField.getText()),
					texRmAlphaCheck.isSelected(), texMergeDiffuseCheck.isSelected(), parseMapTypes(rmMapsField.getText()), null, texRenameCheck.isSelected());
		} else {
			writerSettings.textureWriterOptions = null;
		}
		
		boolean writeToSeparateFile = supportsMotions && separateAnimCheck.isSelected();
		// With separate animations, motions go to a Stream built from the model stream's location;
		// otherwise motionsDir stays null.
		writerSettings.motionsDir = writeToSeparateFile ? new Stream(modelStream.getLocation()) : null;
		
		// This changes the caller's model and happens before writing, so the cleared culled flags
		// remain even when writing later fails.
		uncullModel(model);
		
		try {
			// The key is only read when the format supports encryption and a key path has been
			// entered.
			if (supportsEncryption && !keyField.getText().isEmpty()) writerSettings.key = FileUtils.readBytes(new File(keyField.getText()));
			writer.write(model, writerSettings);

			Array<Stream> motionsOut = writerSettings.motionsOut;
			ModelReaderSettings result = new ModelReaderSettings();
			result.stream = writerSettings.stream;
			result.animated = model.isAnimated();
			result.lighting = LightingMode.Default;
			result.key = writerSettings.key;
			
			// The first motion stream becomes animationStream and any others go to
			// animationAdditional: with three streams, one is removed for animationStream and the
			// other two fill an array of size 2. The removal also takes that first entry out of
			// writerSettings.motionsOut itself.
			if (!motionsOut.isEmpty()) {
				result.animationStream = motionsOut.remove(0);
				
				if (!motionsOut.isEmpty()) {
					result.animationAdditional = new Stream[motionsOut.size()];
					motionsOut.toArray(result.animationAdditional);
				}
			}
			
			return result;
		} catch (Throwable error) {
			engine.getLogger().logException(Logger.LogMessage.Error, error);
		}
		
		return null;
	}
	
	/**
	 * Recurses over the whole model tree: the meshes of every LOD level, their child meshes and
	 * every child model all have culling cleared.
	 */
	private static void uncullModel(Model model) {
		model.setCulled(false);
		
		for (int i = 0; i < model.getNumLodLevels(); i++) {
			for (Mesh mesh : model.getMeshes(i)) {
				uncullMesh(mesh);
			}
		}
		
		for (Model child : model.getChilds()) {
			uncullModel(child);
		}
	}
	
	private static void uncullMesh(Mesh mesh) {
		mesh.setCulled(false);
		
		for (Mesh child : mesh.getChilds()) {
			uncullMesh(child);
		}
	}
	
	private static String emptyToNull(String string) {
		if (string.length() == 0) {
			return null;
		}
		
		return string;
	}
	
	/**
	 * Reads text such as 1024x1024 as width, then height. Empty text gives null. A missing number,
	 * as in 1024, or a non-number makes parsing throw, and that is logged and gives null. Tokens
	 * after the second are ignored, so 512x256x8 gives 512 by 256.
	 */
	private static Size parseSize(String sizeText) {
		if (sizeText.length() == 0) {
			return null;
		}
		
		try {
			StringTokenizer tokenizer = new StringTokenizer(sizeText, DEFAULT_SIZE_SEPARATOR);
			int width = Integer.parseInt(tokenizer.nextToken());
			int height = Integer.parseInt(tokenizer.nextToken());
			
			return new Size(width, height);
		} catch (Throwable error) {
			Log.printStack(error);
			return null;
		}
	}
	
	
	/**
	 * Splits on semicolons and keeps names that exactly match a Map.MapType constant. valueOf is
	 * case-sensitive, so unknown, differently cased or space-padded names are logged and skipped;
	 * Height;height yields only Height. The set drops duplicates and keeps no input order, and
	 * empty text gives an empty array.
	 */
	private static Map.MapType[] parseMapTypes(String mapTypesText) {
		Set<Map.MapType> mapTypes = new HashSet<>();
		
		StringTokenizer tokenizer = new StringTokenizer(mapTypesText, TOKEN_SEPARATOR);
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			
			try {
				Map.MapType mapType = Map.MapType.valueOf(token);
				
				if (mapType != null) {
					mapTypes.add(mapType);
				}
			} catch (Throwable error) {
				Log.printStack(error);
			}
		}
		
		Map.MapType[] result = new Map.MapType[mapTypes.size()];
		mapTypes.toArray(result);

		return result;
	}

	/**
	 * Sets the defaults before configure runs, so every format starts from the same options until
	 * its panel hides some of them.
	 */
	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		optionsLabel.setTextObject(Strings.options);
		optimizeCheck.setTextObject(Strings.optimize);
		optimizeTexCheck.setTextObject(Strings.optimizeTex);
		keyLabel.setTextObject(Strings.encryptKey);
		fileCompCheck.setTextObject(Strings.compressFile);
		lzmaCheck.setTextObject(Strings.lzmaCompression);
		
		animCompressionLabel.setTextObject(Strings.animCompression);
		compressionNoneRadio.setTextObject(Strings.compressionNone);
		compressionLightRadio.setTextObject(Strings.compressionLight);
		compressionMediumRadio.setTextObject(Strings.compressionMedium);
		compressionHeavyRadio.setTextObject(Strings.compressionHeavy);
		removeShaderAttribsCheck.setTextObject(Strings.rmUnusedShaderAttrib);
		removeHiddenCheck.setTextObject(Strings.rmHidden);
		removeShaderTexCheck.setTextObject(Strings.rmShaderMap);
		removeTexCheck.setTextObject(Strings.rmUnloadedMap);
		
		texFmtLabel.setTextObject(Strings.textureExt);
		maxSizeLabel.setTextObject(Strings.textureMaxSize);
		rmMapsLabel.setTextObject(Strings.filterMaps);
		texCompCheck.setTextObject(Strings.defaultCompression);
		glesCompCheck.setTextObject(Strings.openglEsCompression);
		texPow2Check.setTextObject(Strings.sizePowTwo);
		texRmAlphaCheck.setTextObject(Strings.rmUnusedAlpha);
		texMergeDiffuseCheck.setTextObject(Strings.mergeDiffuseAlpha);
		texRenameCheck.setTextObject(Strings.texRename);
		
		separateAnimCheck.setTextObject(Strings.separateAnimation);
		
		RadioGroup compressionGroup = new RadioGroup();
		compressionGroup.add(compressionNoneRadio);
		compressionGroup.add(compressionLightRadio);
		compressionGroup.add(compressionMediumRadio);
		compressionGroup.add(compressionHeavyRadio);
		compressionNoneRadio.setSelected(true);
		
		// The optimize and texture option panels start hidden and follow their checkbox, so their
		// settings are shown only while export will read them.
		optimizePanel.setVisible(false);
		optimizeCheck.addChangeListener((ChangeEvent event) -> {
			optimizePanel.setVisible(optimizeCheck.isSelected());
		});
		
		optimizeTexPanel.setVisible(false);
		optimizeTexCheck.addChangeListener((ChangeEvent event) -> {
			optimizeTexPanel.setVisible(optimizeTexCheck.isSelected());
		});
		
		// Clicking the output label first forgets the previous file and refreshes OK, so a
		// cancelled save dialog leaves no stale file. The callback stores the chosen path and
		// refreshes OK again; modelExporter must be set before this runs.
		outputLabel.addActionListener((ActionEvent event) -> {
			modelStream = null;
			outputField.setText("");
			modelExporter.updateOkButton();
			
			engine.getHud().saveFile((File file) -> {
				String path = file.getPath();
				modelStream = new Stream(path);
				outputField.setText(path);
				modelExporter.updateOkButton();
			}, Strings.saveModelx.format(new Object[] { extension }), extension);
		});
		
		// Choosing a key file shows its absolute path; cancelling clears the field, and an empty
		// field makes export skip reading a key.
		keyLabel.addActionListener((ActionEvent event) -> {
			modelExporter.chooseFile(new ValidCallback<File>() {
				@Override
				public final void onCancel() {
					keyField.setText("");
				}
				
				@Override
				public final void onValid(File file) {
					keyField.setText(file.getAbsolutePath());
				}
			}, Strings.chooseEncryptFile);
		});
		
		// GLES compression can only be toggled while default texture compression is ticked.
		texCompCheck.addChangeListener((ChangeEvent event) -> {
			glesCompCheck.setEnabled(texCompCheck.isSelected());
		});
		texCompCheck.setSelected(true);
		
		texPow2Check.setSelected(true);
		texRmAlphaCheck.setSelected(true);
		texMergeDiffuseCheck.setSelected(true);
		
		texFmtField.setText("dds");
		maxSizeField.setText("1024x1024");
		rmMapsField.setText(Map.MapType.Height.name());

		onLangChanged();
	}
	
	/**
	 * Rebuilt on a language change because the text combines the translated format string with the
	 * extension.
	 */
	@Subscribes(eventType = LangChangedEvent.class)
	public void onLangChanged() {
		outputLabel.setText(Strings.selectModelx.format(new Object[] { extension }));
	}

	public void setModelExporter(ModelExportPanel modelExporter) {
		this.modelExporter = modelExporter;
	}

	public String getExtensionLC() {
		return extension;
	}

}
