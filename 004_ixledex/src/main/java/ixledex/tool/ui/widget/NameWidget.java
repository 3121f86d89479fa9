package ixledex.tool.ui.widget;

import app.Strings;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

/**
 * Shows a name with an optional prefix and a popup to rename it through a Renamer.
 */
@WidgetXml("/ixledex/tool/ui/widget/name-widget.ui.xml")
public class NameWidget extends Panel
{
private Renamer renamer;
@BindToName("renamer-namelabel") private Label nameLabel;
@BindToName("renamer-nametext") private TextField nameField;
@BindToName("renamer-nameedit") private Label nameEditLabel;
@BindToName("renamerpopup") private Widget renamerPopup;
@BindToName("renamerpopup-namelabel") private Label popupNameLabel;
@BindToName("renamerpopup-name") private TextField popupNameField;
@BindToName("renamerpopup-error") private Label popupErrorLabel;
@BindToName("renamerpopup-apply") private Label applyLabel;

@BindAutoInit
public final void widgetAutoInit()
{
bindTo(this);
nameLabel.setTextObject(Strings.name);
popupNameLabel.setTextObject(Strings.rename);
applyLabel.setTextObject(Strings.apply);
renamerPopup.setLocationRef2(NameWidget.this);
nameEditLabel.addActionListener(event ->
{
// force the popup to have the same width as the name widget
renamerPopup.forceSize(getWidthOnScreen(), 0);
renamerPopup.setVisible(true);
});
popupNameField.addChangeListener(event ->{validateName();});
applyLabel.addActionListener(event -> applyRename());
}
/**
Sets the renamer and initializes the name fields from it
*/
public final void setRenamer(Renamer renamer)
{
// A null renamer is stored without touching the fields, so they keep showing the previous name.
boolean isInit = renamer != null;
this.renamer = renamer;
if(isInit) initName();
}
/**
Initializes the name fields with the name provided by the {@code Renamer} */
public final void initName()
{
// Throws if no renamer has been set.
String name = renamer.getName();
String prefix = renamer.getPrefix();
String nameDisplay = prefix != null? (prefix + name): name;
nameField.setText(nameDisplay);
popupNameField.setPrepender(prefix);
popupNameField.setText(name);
// Renaming is offered only when there is a current name.
nameEditLabel.setEnabled(name != null);
}
/**
Shows an error for an unusable name and enables applying only for a usable one
*/
private void validateName()
{
// The full text includes the prefix prepended to the field, and that full name is what gets
// checked and applied.
String newName = popupNameField.getFullText();
boolean isOk;
// Any empty or unavailable name is reported with the same "name in use" message.
if(isOk = newName != null && newName.length() > 0 && renamer.isNameAvailable(newName))
{
popupErrorLabel.setText(null);
}
else popupErrorLabel.setText(Strings.nameInUse.getText());
applyLabel.setEnabled(isOk);
}
/**
Renames if the entered name is valid, then closes the popup
*/
private void applyRename()
{
// Validation runs again because the name may have become unavailable since it was typed.
validateName();
if(applyLabel.isEnabled()) renamer.rename(popupNameField.getFullText());
renamerPopup.setVisible(false);
// Refreshes the fields from the renamer, which also restores them after a rejected name.
initName();
}

/**
Holds information and functionality required for a rename operation
*/
public static interface Renamer
{
/**
Returns the name to be renamed */
public String getName();
/**
Returns the prefix (or the mandatory part of the new name) */
public String getPrefix();
/**
Returns whether the specified name can be used */
public boolean isNameAvailable(String name);
/**
Executes a rename operation to the specified new name
*/
public void rename(String newName);
}
}
