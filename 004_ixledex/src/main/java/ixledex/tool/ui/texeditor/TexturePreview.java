/*
 * Displays a texture's metadata (name, target, id, pixel size, kb size, alpha mode, pixel format)
 * in widgets bound by name from a UI layout, above a preview area. init fills the fields from the
 * texture's current TextureID, or clears them when there is none, then hands the texture to the
 * preview area. update checks the texture on each call and runs init again when it returns a
 * different TextureID object. The setShow and setSmall methods only toggle the visibility of label
 * and field pairs.
 */
package ixledex.tool.ui.texeditor;

import app.AppContext;
import app.Strings;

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
public class TexturePreview extends Panel
{
private AppContext uiContext;
private Texture texture;
/**
 * Caches the TextureID last shown; update compares it by reference to detect a change.
 */
private TextureID textureId;

@BindToName("texpreview-namelabel") private Label nameLabel;
@BindToName("texpreview-name") private TextField nameField;
@BindToName("texpreview-targetlabel") private Label targetLabel;
@BindToName("texpreview-target") private TextField targetField;
@BindToName("texpreview-idlabel") private Label idLabel;
@BindToName("texpreview-id") private TextField idField;
@BindToName("texpreview-formatlabel") private Label formatLabel;
@BindToName("texpreview-format") private ComboBox<PixelFormat> formatBox;
@BindToName("texpreview-sizelabel") private Label sizeLabel;
@BindToName("texpreview-sizepanel") private Panel sizePanel;
@BindToName("texpreview-size") private TextField sizeField;
@BindToName("texpreview-size2") private TextField sizeKbField;
@BindToName("texpreview-alphalabel") private Label alphaLabel;
@BindToName("texpreview-alpha") private TextField alphaField;
@BindToName("texpreview-previewarea") private TexturePreviewArea previewArea;

/**
Initializes this preview with the specified texture.
The specified texture can be null
@param app the app context
*/
public final void init(AppContext app, Texture t)
{
this.uiContext = app;
this.texture = t;
// A texture whose get returns null is treated like no texture, so the fields are cleared.
this.textureId = t != null? t.get(): null;
boolean valid = t != null && textureId != null;
if(valid)
{
TextureTarget td = TextureTarget.fromCode(textureId.target);
// Target codes unknown to TextureTarget are shown as hex instead of a name.
String targetValue = td != null? td.name(): "0x" + Integer.toHexString(textureId.target);
nameField.setText(textureId.getName());
idField.setText(Integer.toString(textureId.id));
targetField.setText(targetValue);
sizeField.setText(textureId.getWidth() + " x " + textureId.getHeight() + " pixels");
// Integer division rounds down: 5000 bytes gives "4 kb", and anything under 1024 bytes gives "0
// kb".
sizeKbField.setText(textureId.getSizeInBytes() / 1024 + " kb");
alphaField.setText(textureId.getAlphaChannelMode().toString());
formatBox.setSelectedElement(PixelFormat.fromCode(textureId.getFormat()));
}
else
{
nameField.setText(null);
idField.setText(null);
targetField.setText(null);
sizeField.setText(null);
sizeKbField.setText(null);
alphaField.setText(null);
}
refreshPreview();
}
/**
 * Hides or shows the name, format, kb size, target and id widgets; size, alpha and preview
 * visibility are left as they are.
 */
public final void setSmall(boolean small)
{
boolean large = !small;
nameLabel.setVisible(large);
nameField.setVisible(large);
formatLabel.setVisible(large);
formatBox.setVisible(large);
sizeKbField.setVisible(large);
setTargetVisible(large);
setShowID(large);
}
/**
Sets the visibility of the texture id
*/
public final void setShowID(boolean show)
{
idLabel.setVisible(show);
idField.setVisible(show);
}
private void setTargetVisible(boolean show)
{
targetLabel.setVisible(show);
targetField.setVisible(show);
}
public final void setShowAlpha(boolean show)
{
alphaLabel.setVisible(show);
alphaField.setVisible(show);
}
public final void setShowSize(boolean show)
{
sizeLabel.setVisible(show);
sizePanel.setVisible(show);
}
public final void setShowPreview(boolean show)
{
previewArea.setVisible(show);
}
/** Passes the texture to the preview area and shows it only if there is a texture */
private void refreshPreview()
{
boolean valid = texture != null;
previewArea.init(uiContext, valid? texture: null);
// Hiding the area without a texture overrides an earlier setShowPreview(true) until the next init.
previewArea.setVisible(valid);
}
@Override
public void update(UI ui, long timeMillis)
{
if(texture != null)
{
TextureID t = texture.get();
// Reference comparison: a new TextureID object triggers a full init even if its values are equal.
if(textureId != t)
{
textureId = t;
init(uiContext, texture);
}
}
// Children update only after any re-init, so they see the new values.
super.update(ui, timeMillis);
}
/**
Specifies whether the preview area shows its loading state
*/
public final void setShowLoading(boolean showLoading)
{
previewArea.setShowLoading(showLoading);
}
@BindAutoInit
public final void widgetAutoInit()
{
// Resolves the BindToName fields; the label setup below depends on it.
bindTo(this);
targetLabel.setTextObject(Strings.target);
idLabel.setTextObject(Strings.id);
formatLabel.setTextObject(Strings.format);
alphaLabel.setTextObject(Strings.alpha);
sizeLabel.setTextObject(Strings.size);
nameLabel.setTextObject(Strings.name);
// Lists every PixelFormat so init can select the texture's format.
formatBox.setElements(PixelFormat.values());
}
}
