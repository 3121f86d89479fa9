/*
 * Shows the details and an image preview of one texture in a panel whose widgets come from a UI
 * XML resource and are bound to fields by name. widgetAutoInit sets the label texts and the format
 * choices; init then copies the texture's current TextureID into the text fields, or empties them
 * when there is none, and hands the texture to the preview area. On every update the panel
 * re-reads the TextureID and runs init again when a different object comes back, so the display
 * follows the texture. The set* methods only change which field groups are visible.
 */
package ixledex.tool.ui.texeditor;

import app.App;
import app.UiStrings;

import ixledex.tool.ui.texeditor.GlConstants.PixelFormat;
import ixledex.tool.ui.texeditor.GlConstants.TextureTarget;

import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

@WidgetXml("/ixledex/tool/ui/texeditor/tex-preview.ui.xml")
public class TexturePreview extends Panel {
	
	private App context;
	private Texture texture;
	/**
	 * The TextureID last shown; update compares it by reference with texture.get() to decide
	 * whether to re-init.
	 */
	private TextureID textureId;
	
	@BindToName("texpreview-namelabel")
	private Label nameLabel;
	@BindToName("texpreview-name")
	private TextField nameField;
	@BindToName("texpreview-targetlabel")
	private Label targetLabel;
	@BindToName("texpreview-target")
	private TextField targetField;
	@BindToName("texpreview-idlabel")
	private Label idLabel;
	@BindToName("texpreview-id")
	private TextField idField;
	@BindToName("texpreview-formatlabel")
	private Label formatLabel;
	@BindToName("texpreview-format")
	private ComboBox<PixelFormat> formatComboBox;
	@BindToName("texpreview-sizelabel")
	private Label sizeLabel;
	@BindToName("texpreview-sizepanel")
	private Panel sizePanel;
	@BindToName("texpreview-size")
	private TextField sizeField;
	@BindToName("texpreview-size2")
	private TextField size2Field;
	@BindToName("texpreview-alphalabel")
	private Label alphaLabel;
	@BindToName("texpreview-alpha")
	private TextField alphaField;
	@BindToName("texpreview-previewarea")
	private TexturePreviewArea previewArea;
	
	public final void init(App context, Texture texture) {
		this.context = context;
		this.texture = texture;
		textureId = texture != null ? texture.get() : null;
		
		// A null TextureID is treated like a missing texture for the text fields, which are then
		// emptied.
		if (texture != null && textureId != null) {
			
			String targetName;
			
			TextureTarget textureTarget = TextureTarget.fromCode(textureId.target);
			// A listed code shows its enum name, e.g. 3553 shows "Texture2D"; any other code shows
			// as "0x" followed by its hexadecimal digits.
			targetName = textureTarget == null ? "0x" + Integer.toHexString(textureId.target) : textureTarget.name();
			
			nameField.setText(textureId.getName());
			idField.setText(Integer.toString(textureId.id));
			targetField.setText(targetName);
			sizeField.setText(textureId.getWidth() + " x " + textureId.getHeight() + " pixels");
			// Integer division truncates: 1500 bytes shows as "1 kb", and anything under 1024
			// bytes shows as "0 kb".
			size2Field.setText(textureId.getSizeInBytes()/1024 + " kb");
			alphaField.setText(textureId.getAlphaChannelMode().toString());
			formatComboBox.setSelectedElement(PixelFormat.fromCode(textureId.getFormat()));
			
		} else {
			// This branch does not touch the format box, which keeps its earlier selection.
			nameField.setText(null);
			idField.setText(null);
			targetField.setText(null);
			sizeField.setText(null);
			size2Field.setText(null);
			alphaField.setText(null);
		}
		
		refreshPreview();
	}
	
	/**
	 * Compact mode hides the name, format, byte size, target and ID; size, alpha and preview
	 * visibility stay under their own setters.
	 */
	public final void setSmall(boolean small) {
		nameLabel.setVisible(!small);
		nameField.setVisible(!small);
		formatLabel.setVisible(!small);
		formatComboBox.setVisible(!small);
		size2Field.setVisible(!small);
		setTargetVisible(!small);
		setShowID(!small);
	}
	
	public final void setShowID(boolean show) {
		idLabel.setVisible(show);
		idField.setVisible(show);
	}
	
	private void setTargetVisible(boolean show) {
		targetLabel.setVisible(show);
		targetField.setVisible(show);
	}
	
	public final void setShowAlpha(boolean show) {
		alphaLabel.setVisible(show);
		alphaField.setVisible(show);
	}
	
	public final void setShowSize(boolean show) {
		sizeLabel.setVisible(show);
		sizePanel.setVisible(show);
	}
	
	public final void setShowPreview(boolean show) {
		previewArea.setVisible(show);
	}
	
	private void refreshPreview() {
		
		boolean notNull = texture != null;
		
		previewArea.init(context, notNull ? texture : null);
		// The preview area is hidden only when there is no texture at all, not when the texture
		// merely has a null TextureID.
		previewArea.setVisible(notNull);
	}
	
	@Override
	public void update(UI ui, long frameDeltaMicros) {
		
		if (texture != null) {
			TextureID textureId = texture.get();
			// The comparison is by reference, so a new TextureID object re-runs init even if its
			// contents are equal to the old one.
			if (this.textureId != textureId) {
				this.textureId = textureId;
				init(context, texture);
			}
		}
		
		super.update(ui, frameDeltaMicros);
	}
	
	public final void setShowLoading(boolean show) {
		previewArea.setShowLoading(show);
	}
	
	@BindAutoInit
	public final void widgetAutoInit() {
		
		// Runs first because the lines below dereference the @BindToName fields.
		bindTo(this);
		
		targetLabel.setTextObject(UiStrings.target);
		idLabel.setTextObject(UiStrings.id);
		formatLabel.setTextObject(UiStrings.format);
		alphaLabel.setTextObject(UiStrings.alpha);
		sizeLabel.setTextObject(UiStrings.size);
		nameLabel.setTextObject(UiStrings.name);
		
		// The choices are every PixelFormat constant, in declaration order.
		formatComboBox.setElements(PixelFormat.values());
	}
}
