/*
 * Dialog content that asks for a new asset name, checks it against a caller-supplied predicate on
 * every edit and reports the outcome to a ValidCallback. show loads the widget and populate fills
 * and validates it. init receives the message box and validates again so the box's valid state
 * matches the field. onChoose routes the button through confirm to onValid or onCancel, using the
 * name, callback and validator stored by populate.
 */
package ixledex.editor.ui.screen.asset;

import app.AppContext;
import app.Strings;
import app.ValidCallback;

import ixledex.editor.BonzaiEditor;
import ixledex.editor.EditorText;
import ixledex.tool.plugin.ui.Hud;
import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.popup.MessageBox;
import ixledex.tool.plugin.ui.popup.MessageBox.Choice;
import ixledex.tool.plugin.ui.popup.MessageBox.Buttons;

import com.ixledex.ui.widget.CheckButton;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.function.Predicate;

@WidgetXml("/ixledex/editor/ui/screen/asset/newasset-panel2.ui.xml")
public class NewAssetPanel2 extends Hud.MessageBoxContent {
	private String nameValue;
	private ValidCallback<String> callback;
	private Predicate<String> nameValidator;

	private MessageBox messageBox;

	@BindToName("newasset-label")
	private Label nameLabel;
	@BindToName("newasset-asset")
	private TextField nameField;
	@BindToName("newasset-check")
	private CheckButton nameCheck;

	@BindToName("newasset-error")
	private Label errorLabel;

	/**
	 * When showMsg is false and the initial name already passes, the dialog chooses Yes by itself,
	 * so the callback fires without user input.
	 */
	public static void show(BonzaiEditor editor, String nameValue, boolean showMsg, ValidCallback<String> callback, Predicate<String> nameValidator) {
		AppContext screen = editor.getApplication();
		NewAssetPanel2 dialog = WidgetLoader.loadWidget(editor, NewAssetPanel2.class, true);
		dialog.populate(nameValue, callback, nameValidator);

		MessageBox dialogbox = screen.getHud().showContent(dialog);
		if (!showMsg && dialogbox.isValid()) {
			dialogbox.onChoose(Choice.Yes);
		}
	}

	@Override
	public Buttons getMessageType() {
		return Buttons.OkCancel;
	}

	private void populate(String nameValue, ValidCallback<String> callback, Predicate<String> nameValidator) {
		// The validator is stored before setText because, if setText fires change listeners, the
		// listener added in widgetAutoInit calls validate, and validate needs the predicate.
		this.nameValue = nameValue;
		this.callback = callback;
		this.nameValidator = nameValidator;

		nameLabel.setTextObject(EditorText.gameObject);
		nameField.setPrepender(null);
		nameField.setText(this.nameValue);
		validate();
	}

	@Override
	public void init(MessageBox dialogBox) {
		this.messageBox = dialogBox;
		validate();
	}

	/**
	 * Runs before init as well, so messageBox may still be null. nameValue becomes null whenever
	 * the name fails, and confirm treats that as a cancel.
	 */
	private void validate() {
		String nameTxt = nameField.getFullText();
		boolean isName = nameValidator.test(nameTxt);

		if (nameCheck != null)
			nameCheck.setSelected(isName);

		nameValue = isName ? nameField.getFullText() : null;
		if (!isName)
			errorLabel.setText(Strings.nameInUse.getText());
		else
			errorLabel.setText(null);

		if (messageBox != null)
			messageBox.setValid(isName);
	}

	@Override
	public boolean onChoose(Buttons type, Choice choosed) {
		switch (choosed) {
		case Yes:
			confirm(true);
			break;
		case No:
			confirm(false);
			break;
		default:
			throw new IllegalStateException();
		}
		return true;
	}

	/**
	 * Validates again first, so the decision uses the field text as it is at the moment of the
	 * click.
	 */
	private void confirm(boolean accept) {
		validate();
		if (!accept || nameValue == null) {
			callback.onCancel();
		}
		else
			callback.onValid(nameValue);
	}

	@BindAutoInit
	public final void widgetAutoInit() {
		bindTo(this);

		nameField.addChangeListener(ev -> validate());
	}

}
