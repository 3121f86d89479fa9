/*
 * Builds modal message boxes from a layout file: a title, any contents, and a row of yes, no and
 * cancel controls plus a checkbox, all shown and hidden through a BlockingDialog. The static
 * factories load the panel, add the contents, store a Callback and call initialize, which picks
 * the visible buttons and shows the dialog at once. The buttons, the checkbox and the Escape key
 * all lead to onChoose. It runs the callback directly or in a submitted task, and closes the box
 * unless the callback returns false.
 */
package ixledex.tool.plugin.ui.popup;

import app.AppContext;
import app.Strings;
import app.ValidCallback;

import ixledex.tool.plugin.ui.WidgetLoader;
import ixledex.tool.plugin.ui.loading.dialog.BlockingDialog;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.KeyListener;
import com.ixledex.threading.Task;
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

@WidgetXml("/ixledex/tool/plugin/ui/popup/message-box.ui.xml")
public class MessageBox extends Panel implements KeyListener {
    private AppContext app;
    private Buttons buttons;
    private Callback callback;
    private BlockingDialog dialog;
    private boolean runCallbackAsync = false;

    @BindToName("messagebox-contents") private Panel contents;
    @BindToName("messagebox-title") private Label titleLabel;
    @BindToName("messagebox-yes") private Label yesLabel;
    @BindToName("messagebox-no") private Label noLabel;
    @BindToName("messagebox-cancel") private Label cancelLabel;
    @BindToName("messagebox-remember") private CheckBox rememberCheckBox;

    public static MessageBox showInput (AppContext app, ValidCallback<String> callback, Object title, Object message, String defaultName,
                                        boolean forceLowerCase, Predicate<String> validation) {
        // A null default name becomes an empty text field and a null validation accepts every
        // string, so createBox can always call toString and test on them.
        return createBox(app, callback, title, message, null, defaultName != null ? defaultName : "", forceLowerCase, validation != null ? validation : s -> true);
    }

    public static <T> MessageBox showChoice (AppContext app, ValidCallback<T> callback, Object title, Object message, T[] choices, T initial) {
        // Validation is null here because the combo-box branch of createBox never uses it.
        return createBox(app, callback, title, message, choices, initial, false, null);
    }

    /**
     * Builds the body shared by both input kinds: the message label on row 0, then either a combo
     * box or a text field, and an OK/Cancel button row. Both callback adapters return true, so the
     * box always closes after a choice.
     */
    private static <T> MessageBox createBox (AppContext app, ValidCallback<T> callback, Object title, Object message, T[] choices, T initial, boolean forceLowerCase, Predicate<String> validation) {
        MessageBox messageBox = WidgetLoader.loadWidgetByClass(app, MessageBox.class, true);
        Panel contents = messageBox.contents;
        {
            Label label = new Label();
            label.setTextObject(message);
            label.getConstraint().gridY = 0;
            label.getConstraint().weightX = 1;
            label.getConstraint().fillWidth = true;
            label.getConstraint().fillHeight = true;
            contents.add(label);
        }
        Widget widget;
        if (choices != null) {
            ComboBox comboBox = new ComboBox();
            comboBox.setElements(choices);
            comboBox.setSelectedElement(initial);
            messageBox.callback = (buttons, choice) -> {
                if (choice == Choice.Yes) {
                    Object selectedElement = comboBox.getSelectedElement();
                    // The raw cast lets the Object taken from the combo box reach the typed
                    // callback; a Yes with nothing selected is reported as invalid.
                    if (selectedElement != null) ((ValidCallback) callback).onValid(selectedElement); else callback.onInvalid();
                } else {
                    callback.onInvalid();
                }
                return true;
            };
            widget = comboBox;
        } else {
            TextField textField = new TextField();
            textField.setText(initial.toString());
            textField.setLowerCase(forceLowerCase);
            textField.setAutoPack(true);
            // Each edit re-runs the validation and enables or disables OK; with a non-empty check,
            // for example, clearing the field greys out OK until text is typed again.
            textField.addChangeListener(event -> messageBox.setOkEnabled(validation.test(textField.getText())));
            messageBox.callback = (buttons, choice) -> {
                if (choice == Choice.Yes)
                    ((ValidCallback) callback).onValid(textField.getText());
                else
                    callback.onInvalid();
                return true;
            };
            widget = textField;
        }
        widget.getConstraint().gridY = -1;
        widget.getConstraint().weightX = 1;
        widget.getConstraint().fillWidth = true;
        widget.getConstraint().fillHeight = true;
        contents.add(widget);
        initialize(messageBox, app, Buttons.OkCancel, title);
        // Sets the starting state of OK after initialize, which never changes enablement: choices
        // are always acceptable, while text input is checked once against the initial value.
        if (choices != null) messageBox.setOkEnabled(true); else messageBox.setOkEnabled(validation.test(initial.toString()));
        return messageBox;
    }

    /**
     * Wraps the contents object in a label that fills the box, then hands off to the widget
     * overload.
     */
    public static MessageBox show (AppContext app, Buttons buttons, Callback callback, Object title, Object contents) {
        Label text = new Label();
        text.setTextObject(contents);
        text.getConstraint().fillWidth = true;
        text.getConstraint().fillHeight = true;
        return show(app, text, buttons, callback, title);
    }

    public static MessageBox show (AppContext app, Widget widget, Buttons buttons, Callback callback, Object title) {
        MessageBox messageBox = WidgetLoader.loadWidgetByClass(app, MessageBox.class, true);
        messageBox.contents.add(widget);
        messageBox.callback = callback;
        initialize(messageBox, app, buttons, title);
        return messageBox;
    }

    /**
     * buttons must be set before updateButtons, which switches on it. magnify then shows the
     * dialog and registers it with the UI, so every factory returns a box that is already visible.
     */
    private static void initialize (MessageBox box, AppContext app, Buttons buttons, Object title) {
        box.app = app;
        box.buttons = buttons;
        box.titleLabel.setVisible(title != null);
        if (title != null) box.titleLabel.setTextObject(title);
        box.updateButtons();
        box.dialog = new BlockingDialog();
        box.dialog.add(box);
        box.magnify();
        box.dialog.addKeyListener(box);
    }

    private void setOkEnabled (boolean isValid) {
        yesLabel.setEnabled(isValid);
    }

    public final void onChoose (Choice choice) {
        // If runCallbackAsync is set, the callback and the closing of the box run inside a submitted task
        if (runCallbackAsync) {
            app.getTaskQueue().submit(new Task<Boolean>(task -> {
                finishChoice(choice);
                return Boolean.TRUE;
            }));
        } else {
            finishChoice(choice);
        }
    }

    private void finishChoice (Choice choice) {
        // A box without a callback always closes; otherwise it closes only when the callback
        // returns true, by hiding the root widget.
        if (callback == null || callback.onChoose(buttons, choice)) getRoot().setVisible(false);
    }

    public final void minify () {
        // Hides the dialog without running any callback; magnify shows it again.
        dialog.setVisible(false);
    }

    public final void magnify () {
        dialog.setVisible(true);
        app.getUi().addDialog(dialog);
    }

    @Override
    public boolean keyPressed (KeyEvent event) {
        // Handles ESCAPING from the dialog box
        boolean exit = false;
        // Escape maps to Yes for boxes that offer only OK, to No for the two-way sets (including
        // OkCancel, whose Cancel control is the no label), and to Cancel for YesNoCancel. The
        // event counts as handled only when a case matched.
        if (event.getKeyCode() == 27) { // Escape
            switch (buttons) {
                case Ok:
                case OkDontshowagain: onChoose(Choice.Yes); exit = true; break;
                case OkCancel:
                case YesNo:
                case YesNoAlwaysyes:
                case YesNoAlwaysno: onChoose(Choice.No); exit = true; break;
                case YesNoCancel: onChoose(Choice.Cancel); exit = true; break;
            }
        }
        return exit;
    }

    private void updateButtons () {
        // Defaults are applied first, then each case overrides the texts and visibility for its
        // button set; for OkCancel the no label shows Cancel, so pressing it reports Choice.No.
        yesLabel.setTextObject(Strings.yes);
        noLabel.setTextObject(Strings.no);
        rememberCheckBox.setTextObject(Strings.removeConfirmX);
        switch (buttons) {
            case Ok:
                yesLabel.setVisible(true);
                noLabel.setVisible(false);
                cancelLabel.setVisible(false);
                rememberCheckBox.setVisible(false);
                yesLabel.setTextObject(Strings.ok);
                break;
            case OkDontshowagain:
                yesLabel.setVisible(true);
                noLabel.setVisible(false);
                cancelLabel.setVisible(false);
                rememberCheckBox.setVisible(true);
                yesLabel.setTextObject(Strings.ok);
                rememberCheckBox.setTextObject(Strings.dontShowAgain);
                break;
            case OkCancel:
                yesLabel.setVisible(true);
                noLabel.setVisible(true);
                cancelLabel.setVisible(false);
                rememberCheckBox.setVisible(false);
                yesLabel.setTextObject(Strings.ok);
                noLabel.setTextObject(Strings.cancel);
                break;
            case YesNo:
                yesLabel.setVisible(true);
                noLabel.setVisible(true);
                cancelLabel.setVisible(false);
                rememberCheckBox.setVisible(false);
                yesLabel.setTextObject(Strings.yes);
                noLabel.setTextObject(Strings.no);
                break;
            case YesNoAlwaysyes:
                yesLabel.setVisible(true);
                noLabel.setVisible(true);
                cancelLabel.setVisible(false);
                rememberCheckBox.setVisible(true);
                yesLabel.setTextObject(Strings.yes);
                noLabel.setTextObject(Strings.no);
                rememberCheckBox.setTextObject(Strings.alwaysYes);
                break;
            case YesNoAlwaysno:
                yesLabel.setVisible(true);
                noLabel.setVisible(true);
                cancelLabel.setVisible(false);
                rememberCheckBox.setVisible(true);
                yesLabel.setTextObject(Strings.yes);
                noLabel.setTextObject(Strings.no);
                rememberCheckBox.setTextObject(Strings.alwaysNo);
                break;
            case YesNoCancel:
                yesLabel.setVisible(true);
                noLabel.setVisible(true);
                cancelLabel.setVisible(true);
                rememberCheckBox.setVisible(false);
                yesLabel.setTextObject(Strings.yes);
                noLabel.setTextObject(Strings.no);
                break;
        }
    }

    @BindAutoInit
    public final void widgetAutoInit () {
        bindTo(this);
        cancelLabel.setTextObject(Strings.cancel);
        yesLabel.addActionListener(event -> onChoose(Choice.Yes));
        noLabel.addActionListener(event -> onChoose(Choice.No));
        cancelLabel.addActionListener(event -> onChoose(Choice.Cancel));
        // Any change of the checkbox is reported as AlwaysNotagain straight away, so toggling it
        // closes the box whenever the callback returns true.
        rememberCheckBox.addChangeListener(event -> onChoose(Choice.AlwaysNotagain));
    }

    public final void setValid (boolean isValid) {
        // Same effect as setOkEnabled; isValid reads the state back from the yes label.
        yesLabel.setEnabled(isValid);
    }

    public final boolean isValid () {
        return yesLabel.isEnabled();
    }

    public void setOkYesText (String text) {
        // initialize calls updateButtons, which resets this text, so it only sticks when set after
        // the factory has returned.
        yesLabel.setText(text);
    }

    public boolean isRunCallbackAsync () {
        return runCallbackAsync;
    }

    /**
     * When set to TRUE, the callback to the confirm box runs inside a submitted task,
     * together with the closing of the box when the callback allows it.
     *
     * @param runCallbackAsync boolean; If TRUE, runs callback as a task
     */
    public void setRunCallbackAsync (boolean runCallbackAsync) {
        this.runCallbackAsync = runCallbackAsync;
    }

    public enum Buttons {
        /**
         * Button sets read by updateButtons and by the Escape mapping; OkDontshowagain and the
         * Always variants also show the remember checkbox.
         */
        Ok, OkCancel, OkDontshowagain, YesNo, YesNoAlwaysyes, YesNoAlwaysno, YesNoCancel
    }

    public enum Choice {
        /**
         * AlwaysNotagain is the choice sent when the remember checkbox changes.
         */
        Yes, No, Cancel, AlwaysNotagain
    }

    public interface Callback {
        /** @return false to keep the message box OPEN */
        boolean onChoose (Buttons buttons, Choice choice);
    }
}
