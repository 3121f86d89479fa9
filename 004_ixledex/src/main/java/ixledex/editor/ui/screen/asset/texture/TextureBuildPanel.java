/*
 * Edits one platform's texture import settings through check boxes and a WxH size field. init
 * copies the settings into the widgets, and each user change runs updateApplyState, which compares
 * the widgets with the settings and enables apply and revert only when they differ. Apply writes
 * the widgets back between the callback's beforeChange and handleReload; revert calls init again
 * with the stored references. Each frame, update polls the texture and refreshes the size text and
 * alpha-test availability when its id changes.
 */
package ixledex.editor.ui.screen.asset.texture;

import app.Strings;
import app.TextureImportSettings;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.tool.ui.texeditor.TextureParamPanel;

import com.ixledex.io.ParserUtils;
import com.ixledex.math.Size;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.Objects;

/** Panel to edit texture build options. */
@WidgetXml("/ixledex/editor/ui/screen/asset/texture/texture-build-options.ui.xml")
public class TextureBuildPanel extends Panel {

	private BonzaiEditor editor;
	/**
	 * Settings being edited; null leaves every box cleared, keeps apply disabled and makes
	 * applyOptions do nothing.
	 */
	private TextureImportSettings options;
	private Texture texture;
	/**
	 * Last id read from texture; update compares it by reference to detect a reload.
	 */
	private TextureID textureId;
	private TextureParamPanel.TextureParamListener callback;

	@BindToName("texturebuild-size")
	private CheckBox sizeCheckBox;
	@BindToName("texturebuild-sizevalue")
	private TextField sizeValueField;
	@BindToName("texturebuild-compression")
	private CheckBox compressionCheckBox;
	@BindToName("texturebuild-compressionEs")
	private CheckBox compressionEsCheckBox;
	@BindToName("texturebuild-normalmap")
	private CheckBox normalMapCheckBox;
	@BindToName("texturebuild-lzma")
	private CheckBox lzmaCheckBox;
	@BindToName("texturebuild-alphaTest")
	private CheckBox alphaTestCheckBox;
	@BindToName("texturebuild-removeAlpha")
	private CheckBox removeAlphaCheckBox;
	@BindToName("texturebuild-forceGrey")
	private CheckBox forceGreyCheckBox;

	@BindToName("texturebuild-apply")
	private Label applyLabel;
	@BindToName("texturebuild-revert")
	private Label revertLabel;

	public final void init(BonzaiEditor state, Texture texRef, TextureImportSettings options) {
		this.editor = state;
		this.texture = texRef;
		this.textureId = texRef!=null ? texRef.get() : null;
		this.options = options;
		if(options != null) {
			// Each check box mirrors one settings field: compression to receiveLight,
			// compressionEs to forceAlphaTest, normal map to emissionEnabled, lzma to
			// useDiffuseAlpha, alpha test to twoSided, remove alpha to diffuseEnabled, force grey
			// to specularEnabled; updateApplyState and applyOptions keep the same pairing.
			sizeCheckBox.setSelected(options.size != null);
			compressionCheckBox.setSelected(options.receiveLight);
			compressionEsCheckBox.setSelected(options.forceAlphaTest);
			normalMapCheckBox.setSelected(options.emissionEnabled);
			lzmaCheckBox.setSelected(options.useDiffuseAlpha);
			alphaTestCheckBox.setSelected(options.twoSided);
			removeAlphaCheckBox.setSelected(options.diffuseEnabled);
			forceGreyCheckBox.setSelected(options.specularEnabled);

			// Normal maps disable force grey and remove alpha, matching updateApplyState.
			boolean normalMap = normalMapCheckBox.isSelected();
			forceGreyCheckBox.setEnabled(!normalMap);
			removeAlphaCheckBox.setEnabled(!normalMap);
		}
		else {
			sizeCheckBox.setSelected(false);
			// The cached id is dropped, so update refreshes the fields as soon as texture.get()
			// returns a non-null id.
			textureId = null;
			compressionCheckBox.setSelected(false);
			compressionEsCheckBox.setSelected(false);
			normalMapCheckBox.setSelected(false);
			lzmaCheckBox.setSelected(false);
			alphaTestCheckBox.setSelected(false);
			removeAlphaCheckBox.setSelected(false);
			forceGreyCheckBox.setSelected(false);

			forceGreyCheckBox.setEnabled(true);
			removeAlphaCheckBox.setEnabled(true);
		}

		updateFields();

		// Freshly loaded widgets match the settings, so nothing is pending.
		applyLabel.setEnabled(false);
		revertLabel.setEnabled(false);
	}

	private void updateFields() {
		if(options != null) {
			// Alpha test is offered only when the current id reports an alpha blend channel.
			alphaTestCheckBox.setEnabled(textureId != null && textureId.isAlphaBlendChannel());
			String wxh;
			// The size text is the explicit size such as 256x128, otherwise the texture's own
			// width and height, otherwise the placeholder text.
			if(options.size != null) {
				wxh = options.size.width+"x"+options.size.height;
			}
			else {
				if(textureId != null)
					wxh = textureId.getWidth()+"x"+textureId.getHeight();
				else
					wxh = EditorText.wxh.toString();
			}
			sizeValueField.setText(wxh);
		}
		else {
			alphaTestCheckBox.setEnabled(false);
			sizeValueField.setText(EditorText.wxh.toString());
		}
	}

	/** Sets the listener informed before and after the build options are applied. */
	public void setCallback(TextureParamPanel.TextureParamListener callback) {
		this.callback = callback;
	}

	private void updateApplyState() {
		boolean changed = false;
		if(options != null) {
			boolean normalMap = normalMapCheckBox.isSelected();
			forceGreyCheckBox.setEnabled(!normalMap);
			removeAlphaCheckBox.setEnabled(!normalMap);
			// Turning normal map on also clears force grey and remove alpha, so those count as
			// changes too.
			if(normalMap) {
				forceGreyCheckBox.setSelected(false);
				removeAlphaCheckBox.setSelected(false);
			}

			// parseSize leaves the field as typed and returns null while its text cannot be parsed.
			Size size = parseSize();

			boolean compressionRef = compressionCheckBox.isSelected();
			boolean compressionEs = compressionEsCheckBox.isSelected();
			boolean lzma = lzmaCheckBox.isSelected();
			boolean alphaTest = alphaTestCheckBox.isSelected();
			boolean removeAlpha = removeAlphaCheckBox.isSelected();
			boolean forceGrey = forceGreyCheckBox.isSelected();

			// Any difference enables both apply and revert; checking size with 512x512 over a null
			// size counts as changed, while an unparsable size compares as null.
			changed = !Objects.equals(options.size, size)
				|| options.receiveLight != compressionRef
				|| options.forceAlphaTest != compressionEs
				|| options.emissionEnabled != normalMap
				|| options.useDiffuseAlpha != lzma
				|| options.twoSided != alphaTest
				|| options.diffuseEnabled != removeAlpha
				|| options.specularEnabled != forceGrey;
		}
		applyLabel.setEnabled(changed);
		revertLabel.setEnabled(changed);
	}

	private void applyOptions() {
		if(this.options == null)
			return;

		// beforeChange comes before any field is written, and handleReload after all of them.
		if(callback != null)
			callback.beforeChange();

		Size size = readSize();
		boolean compressionRef = compressionCheckBox.isSelected();
		boolean compressionEs = compressionEsCheckBox.isSelected();
		boolean normalMap = normalMapCheckBox.isSelected();
		boolean lzma = lzmaCheckBox.isSelected();
		boolean alphaTest = alphaTestCheckBox.isSelected();
		boolean removeAlpha = removeAlphaCheckBox.isSelected();
		boolean toGrey = forceGreyCheckBox.isSelected();

		// A size that failed to parse is stored as null.
		options.size = size;
		options.receiveLight = compressionRef;
		options.forceAlphaTest = compressionEs;
		options.emissionEnabled = normalMap;
		options.useDiffuseAlpha = lzma;
		options.twoSided = alphaTest;
		options.diffuseEnabled = removeAlpha;
		options.specularEnabled = toGrey;
		if(callback != null)
			callback.handleReload();
		applyLabel.setEnabled(false);
		revertLabel.setEnabled(false);
	}

	private Size readSize() {
		Size size = null;
		if(sizeCheckBox.isSelected()) {
			String wxh = sizeValueField.getText();
			// Splits at the first x: 512x256 gives w 512 and h 256; text without x makes indexOf
			// -1, so substring throws and the catch handles it.
			int i = wxh.indexOf("x");
			try {
				int w = ParserUtils.parseInt(wxh.substring(0, i));
				int h = ParserUtils.parseInt(wxh.substring(i+1));
				size = new Size(w, h);
			}
			catch (Throwable t) {
				// On bad input the field is reset to the texture's size or the placeholder, and
				// null is returned.
				String text;
				if(options != null && textureId != null)
					text = textureId.getWidth()+"x"+textureId.getHeight();
				else
					text = EditorText.wxh.toString();
				sizeValueField.setText(text);
			}
		}
		return size;
	}

	/** Like readSize, but never rewrites the field; returns null when the text is not "WxH". */
	private Size parseSize() {
		if(!sizeCheckBox.isSelected())
			return null;
		String wxh = sizeValueField.getText();
		int i = wxh.indexOf("x");
		try {
			int w = ParserUtils.parseInt(wxh.substring(0, i));
			int h = ParserUtils.parseInt(wxh.substring(i+1));
			return new Size(w, h);
		}
		catch (Throwable t) {
			return null;
		}
	}

	@Override
	public void update(UI ui, long frameTimeMs) {
		if(texture != null) {
			TextureID id = texture.get();
			// Reference compare: a new id object from the texture triggers a refresh.
			if(textureId != id) {
				textureId = id;
				updateFields();
			}
		}
		super.update(ui, frameTimeMs);
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		sizeCheckBox.setTextObject(Strings.size);
		compressionCheckBox.setTextObject(Strings.textureCompression);
		compressionEsCheckBox.setTextObject(Strings.textureCompressionEs);
		normalMapCheckBox.setTextObject(Strings.normalMap);
		lzmaCheckBox.setTextObject(Strings.lzmaCompression);
		alphaTestCheckBox.setTextObject(Strings.alphaTest);
		removeAlphaCheckBox.setTextObject(EditorText.removeAlpha);
		forceGreyCheckBox.setTextObject(EditorText.forceGrey);
		applyLabel.setTextObject(Strings.apply);
		revertLabel.setTextObject(Strings.revert);

		// The size field is enabled only while size is checked; this runs even when
		// isValueAdjusting is false.
		sizeCheckBox.addChangeListener(event -> {
			sizeValueField.setEnabled(sizeCheckBox.isSelected());
			// Each listener recomputes the apply state only when its widget reports
			// isValueAdjusting.
			if(sizeCheckBox.isValueAdjusting())
				updateApplyState();
		});
		sizeValueField.addChangeListener(event -> {
			if(sizeValueField.isValueAdjusting())
				updateApplyState();
		});
		compressionCheckBox.addChangeListener(event -> {
			// compressionEs can be toggled only while compression is checked.
			compressionEsCheckBox.setEnabled(compressionCheckBox.isSelected());
			if(compressionCheckBox.isValueAdjusting())
				updateApplyState();
		});
		compressionEsCheckBox.addChangeListener(event -> {
			if(compressionEsCheckBox.isValueAdjusting())
				updateApplyState();
		});
		normalMapCheckBox.addChangeListener(event -> {
			if(normalMapCheckBox.isValueAdjusting())
				updateApplyState();
		});
		lzmaCheckBox.addChangeListener(event -> {
			if(lzmaCheckBox.isValueAdjusting())
				updateApplyState();
		});
		alphaTestCheckBox.addChangeListener(event -> {
			if(alphaTestCheckBox.isValueAdjusting())
				updateApplyState();
		});
		removeAlphaCheckBox.addChangeListener(event -> {
			if(removeAlphaCheckBox.isValueAdjusting())
				updateApplyState();
		});
		forceGreyCheckBox.addChangeListener(event -> {
			if(forceGreyCheckBox.isValueAdjusting())
				updateApplyState();
		});
		applyLabel.addActionListener(event -> applyOptions());
		// Revert reloads the widgets from the settings, which apply has not touched.
		revertLabel.addActionListener(event -> init(editor, texture,  options));
	}
}
