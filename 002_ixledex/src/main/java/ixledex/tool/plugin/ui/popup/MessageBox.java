/*
 * Modal message box loaded from an XML layout, wrapped in a BlockingDialog and answered through a
 * ChoiceListener. Each static factory loads the widget, fills its contents panel and assigns the
 * callback, then calls setup. setup records the owner and button set, shows or hides the title,
 * configures the buttons and opens the dialog. Button clicks, the remember check box and the
 * escape key all lead to onChoose, which runs the callback inline or on the owner's task runner
 * and hides the root unless the callback returns false. showInput and showChoice adapt a
 * ValueCallback to this flow through a text field or a combo box.
 */
package ixledex.tool.plugin.ui.popup;

import app.App;
import app.UiStrings;
import app.ValueCallback;

import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.loading.dialog.BlockingDialog;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.ChangeEvent;
import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.threading.Task;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.ui.widget.Widget;
import com.ixledex.ui.widget.bind.BindAutoInit;
import com.ixledex.ui.widget.bind.BindToName;
import com.ixledex.ui.widget.bind.WidgetXml;

import java.util.function.Predicate;

/** A window with message information and a list of buttons to take
 * an action on it. */
@WidgetXml("/ixledex/tool/plugin/ui/popup/message-box.ui.xml")
public class MessageBox extends Panel implements KeyListener {

	/** A method referred by a {@link MessageBox} when the user has made
	 * a choice. */
	public static interface ChoiceListener {
		
		/** Called when the user picks an answer.
		 * @return {@code false} to keep the {@link MessageBox} open */
		public boolean onChoose (ButtonSet buttons, Answer answer);
	}
	
	/** The user's answer, passed to a {@link ChoiceListener}. */
	public static enum Answer { Yes, No, Cancel, AlwaysNotagain }
	
	/** A comfortable list of button sets to be set onto a {@link MessageBox}. */
	public static enum ButtonSet { Ok, OkCancel, OkDontshowagain, YesNo, YesNoAlwaysyes, YesNoAlwaysno, YesNoCancel }
	
	/**
	 * Set in setup and read by magnify and by the async path of onChoose, so both need setup to
	 * have run.
	 */
	private App owner;
	private ButtonSet buttonSet;
	private ChoiceListener callback;
	/**
	 * Created in setup; minify and magnify only toggle its visibility.
	 */
	private BlockingDialog dialog;
	/**
	 * When true, onChoose hands the callback to the owner's task runner instead of running it on
	 * the calling thread.
	 */
	private boolean runCallbackAsync;
	
	@BindToName("messagebox-contents")
	private Panel contents;
	@BindToName("messagebox-title")
	private Label titleLabel;
	@BindToName("messagebox-yes")
	private Label yesButton;
	@BindToName("messagebox-no")
	private Label noButton;
	@BindToName("messagebox-cancel")
	private Label cancelButton;
	@BindToName("messagebox-remember")
	private CheckBox rememberCheckBox;

	{
		this.runCallbackAsync = false;
	}
	
	public static MessageBox showInput (App owner, ValueCallback<String> callback, Object title, Object message, String defaultText, boolean lowerCase, Predicate<String> validator) {
		// A null default becomes the empty string and a null validator accepts any text, because
		// the text-field path in create calls toString and test on both.
		return MessageBox.create(owner, callback, title, message, null, defaultText != null ? defaultText: "", lowerCase, validator != null ? validator : (test) -> {
			return true;
		});
	}
	
	public static <T> MessageBox showChoice (App owner, ValueCallback<T> callback, Object title, Object message, T[] options, T selectedOption) {
		// create uses the validator only in the text-field path, which it takes when options is
		// null.
		return MessageBox.create(owner, callback, title, message, options, selectedOption, false, null);
	}
	
	private static <T> MessageBox create (App owner, ValueCallback<T> callback, Object title, Object message, T[] options, T selectedOption, boolean lowerCase, Predicate<String> validator) {
		MessageBox messageBox = WidgetLoader.loadWidget(owner, MessageBox.class, true);
		Panel contents = messageBox.contents;
		
		Label messageLabel = new Label();
		messageLabel.setTextObject(message);
		Constraint c;
		(c = messageLabel.getConstraint()).gridY = 0;
		c.weightX = 1;
		c.fillWidth = true;
		c.fillHeight = true;
		contents.add(messageLabel);
		
		Widget optionWidget;
		if(options != null) {
			ComboBox comboBox;
			(comboBox = new ComboBox()).setElements(options);
			comboBox.setSelectedElement(selectedOption);
			optionWidget = comboBox;
			// Yes with a selection reports the selected element. Yes with nothing selected, or any
			// other answer, reports a cancel. Returning true lets the box close.
			messageBox.callback = (buttons, answer) -> {
				if(answer == Answer.Yes) {
					Object selected;
					if((selected = comboBox.getSelectedElement()) != null) {
						((ValueCallback) callback).onValid(selected);
					} else {
						callback.onCancel();
					}
				} else {
					callback.onCancel();
				}
				return true;
			};
		} else {
			TextField textField;
			(textField = new TextField()).setText(selectedOption.toString());
			textField.setLowerCase(lowerCase);
			textField.setAutoPack(true);
			// Re-validates on every edit, so OK stays enabled only while the text passes the
			// validator.
			textField.addChangeListener((ChangeEvent event) -> {
				messageBox.setYesEnabled(validator.test(textField.getText()));
			});
			optionWidget = textField;
			messageBox.callback = (buttons, answer) -> {
				if(answer == Answer.Yes) {
					((ValueCallback) callback).onValid(textField.getText());
				} else {
					callback.onCancel();
				}
				return true;
			};
		}
		
		(c = optionWidget.getConstraint()).gridY =-1;
		c.weightX = 1;
		c.fillWidth = true;
		c.fillHeight = true;
		contents.add(optionWidget);
		
		// Input and choice boxes use OkCancel, so OK maps to Answer.Yes and the Cancel caption on
		// the no button maps to Answer.No.
		MessageBox.setup(messageBox, owner, MessageBox.ButtonSet.OkCancel, title);
		// The combo-box path always allows OK. The text path seeds OK from the default text, so an
		// empty default that the validator rejects starts with OK disabled.
		if(options != null) {
			messageBox.setYesEnabled(true);
		} else {
			messageBox.setYesEnabled(validator.test(selectedOption.toString()));
		}
		
		return messageBox;
	}
	
	public static MessageBox show (App owner, ButtonSet buttons, ChoiceListener callback, Object title, Object message) {
		Label messageLabel = new Label();
		messageLabel.setTextObject(message);
		Constraint c;
		(c = messageLabel.getConstraint()).fillWidth = true;
		c.fillHeight = true;
		return show(owner, messageLabel, buttons, callback, title);
		
	}
	
	public static MessageBox show (App owner, Widget content, ButtonSet buttons, ChoiceListener callback, Object title) {
		MessageBox messageBox = WidgetLoader.loadWidget(owner, MessageBox.class, true);
		messageBox.contents.add(content);
		messageBox.callback = callback;
		MessageBox.setup(messageBox, owner, buttons, title);
		return messageBox;
	}
	
	private static void setup (MessageBox messageBox, App owner, ButtonSet buttons, Object title) {
		// Must come before magnify below, which reads owner.
		messageBox.owner = owner;
		messageBox.buttonSet = buttons;
		messageBox.titleLabel.setVisible(title != null);
		// The title text is replaced only when one is given; a null title just hides the label.
		if(title != null) messageBox.titleLabel.setTextObject(title);
		messageBox.updateButtons();
		// Each call creates a new dialog that holds this box as its contents. The dialog, not the
		// box, is registered for key events.
		messageBox.dialog = new BlockingDialog();
		messageBox.dialog.add(messageBox);
		messageBox.magnify();
		messageBox.dialog.addKeyListener(messageBox);
	}
	
	/** Enables/disables the OK/YES button. */
	private void setYesEnabled (boolean enable) {
		this.yesButton.setEnabled(enable);
	}
	
	public final void onChoose (Answer answer) {
		// The async path returns before the callback runs. The callback and the hiding in
		// finishChoice then run on the owner's task runner.
		if(this.runCallbackAsync) {
			this.owner.getTaskRunner().submit(new Task<Boolean>(task ->{
				this.finishChoice(answer);
				return true;
			}));
		} else {
			this.finishChoice(answer);
		}
	}
	
	private void finishChoice (Answer answer) {
		// A callback that returns false keeps the box open; with no callback the box always
		// closes.
		if(this.callback != null && !this.callback.onChoose(this.buttonSet, answer)) {
			return;
		}
		// Hides the root of this widget's tree rather than only this panel.
		this.getRoot().setVisible(false);
	}
	
	/** Hide this {@link MessageBox message box} without closing it. */
	public final void minify () {
		// Keeps the callback and all state, so magnify can show the same box again.
		this.dialog.setVisible(false);
	}
	
	/** Display this {@link MessageBox message box} after it was {@link #minify() minified}. */
	public final void magnify () {
		this.dialog.setVisible(true);
		// Registers the dialog with the UI again each time it is shown.
		this.owner.getUi().addDialog(this.dialog);
	}
	
	// Must be called automatically.
	@Override
	public boolean keyPressed(KeyEvent event) {
		boolean consumed = false;
		// Only escape is handled; any other key is reported as not consumed.
		switch(event.getKeyCode()) {
		// escape key
		case 27: {
			// Escape picks the answer that commits least. Ok sets give Yes because they have no
			// other button, two-button sets give No and YesNoCancel gives Cancel.
			switch(this.buttonSet) {
			case Ok:
			case OkDontshowagain: this.onChoose(Answer.Yes); consumed = true; break;
			case OkCancel:
			case YesNoAlwaysno:
			case YesNoAlwaysyes:
			case YesNo: this.onChoose(Answer.No); consumed= true; break;
			case YesNoCancel: this.onChoose(Answer.Cancel); consumed= true; break;
			}
		} break;
		}
		return consumed;
	}
	
	private void updateButtons() {
		// Default captions come first. Each case then sets the visibility of all four controls and
		// overrides the captions it needs.
		this.yesButton.setTextObject(UiStrings.yes);
		this.noButton.setTextObject(UiStrings.no);
		this.rememberCheckBox.setTextObject(UiStrings.removeConfirmX);
		switch(this.buttonSet) {
		case Ok: {
			this.yesButton.setVisible(true);
			this.noButton.setVisible(false);
			this.cancelButton.setVisible(false);
			this.rememberCheckBox.setVisible(false);
			this.yesButton.setTextObject(UiStrings.ok);
		} break;
		case OkCancel: {
			this.yesButton.setVisible(true);
			this.noButton.setVisible(true);
			this.cancelButton.setVisible(false);
			this.rememberCheckBox.setVisible(false);
			this.yesButton.setTextObject(UiStrings.ok);
			this.noButton.setTextObject(UiStrings.cancel);
		} break;
		case OkDontshowagain: {
			this.yesButton.setVisible(true);
			this.noButton.setVisible(false);
			this.cancelButton.setVisible(false);
			this.rememberCheckBox.setVisible(true);
			this.yesButton.setTextObject(UiStrings.ok);
			this.rememberCheckBox.setTextObject(UiStrings.dontShowAgain);
		} break;
		case YesNo: {
			this.yesButton.setVisible(true);
			this.noButton.setVisible(true);
			this.cancelButton.setVisible(false);
			this.rememberCheckBox.setVisible(false);
			this.yesButton.setTextObject(UiStrings.yes);
			this.noButton.setTextObject(UiStrings.no);
		} break;
		case YesNoAlwaysno: {
			this.yesButton.setVisible(true);
			this.noButton.setVisible(true);
			this.cancelButton.setVisible(false);
			this.rememberCheckBox.setVisible(true);
			this.yesButton.setTextObject(UiStrings.yes);
			this.noButton.setTextObject(UiStrings.no);
			this.rememberCheckBox.setTextObject(UiStrings.alwaysNo);
		} break;
		case YesNoAlwaysyes: {
			this.yesButton.setVisible(true);
			this.noButton.setVisible(true);
			this.cancelButton.setVisible(false);
			this.rememberCheckBox.setVisible(true);
			this.yesButton.setTextObject(UiStrings.yes);
			this.noButton.setTextObject(UiStrings.no);
			this.rememberCheckBox.setTextObject(UiStrings.alwaysYes);
		} break;
		case YesNoCancel: {
			this.yesButton.setVisible(true);
			this.noButton.setVisible(true);
			this.cancelButton.setVisible(true);
			this.rememberCheckBox.setVisible(false);
			this.yesButton.setTextObject(UiStrings.yes);
			this.noButton.setTextObject(UiStrings.no);
		} break;
		}
	}
	
	@BindAutoInit
	public final void widgetAutoInit () {
		this.bindTo(this);
		this.cancelButton.setTextObject(UiStrings.cancel);
		this.yesButton.addActionListener((ActionEvent event) -> {
			this.onChoose(Answer.Yes);
		});
		this.noButton.addActionListener((ActionEvent event) -> {
			this.onChoose(Answer.No);
		});
		this.cancelButton.addActionListener((ActionEvent event) -> {
			this.onChoose(Answer.Cancel);
		});
		// Any change of the check box, checked or unchecked, answers AlwaysNotagain at once, so it
		// acts like a button.
		this.rememberCheckBox.addChangeListener((ChangeEvent event) -> {
			this.onChoose(Answer.AlwaysNotagain);
		});
	}
	
	/**
	 * Same effect as setYesEnabled, public for callers that validate their own content.
	 */
	public final void setValid (boolean valid) {
		this.yesButton.setEnabled(valid);
	}
	
	/**
	 * Reads validity back from the OK button's enabled state, so it reflects both setValid and the
	 * text-field validator.
	 */
	public final boolean isValid () {
		return this.yesButton.isEnabled();
	}
	
	public void setOkYesText (String text) {
		this.yesButton.setText(text);
	}
	
	public boolean isRunCallbackAsync() {
		return this.runCallbackAsync;
	}

	/**
	 * Affects only later choices; a choice already handed to the task runner is not changed.
	 */
	public void setRunCallbackAsync(boolean runCallbackAsync) {
		this.runCallbackAsync = runCallbackAsync;
	}


}
