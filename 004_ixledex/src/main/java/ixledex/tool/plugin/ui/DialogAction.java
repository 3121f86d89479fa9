/*
 * Defines named dialogs as shared constants. Each one pairs a string key, a rememberable flag and
 * an Asker that shows a MessageBox. Every constructed instance adds itself to a static registry,
 * so findByKey can map a stored key back to its instance. Hud.showDialogWithCallback either skips
 * the dialog or asks through its asker. It uses the rememberable flag to turn a skipped dialog or
 * an "always" reply into a valid true answer.
 */
package ixledex.tool.plugin.ui;

import app.AppContext;
import app.Description;
import app.Strings;

import ixledex.tool.plugin.ui.popup.AboutPanel;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.util.Array;

public final class DialogAction {
	/**
	 * Shows the dialog and reports the button set and the answer through the callback. The about
	 * dialog passes null instead of using the callback.
	 */
	public interface Asker {
		public void ask(AppContext hostApp, MessageBox.Callback callback);
	}
	/**
	 * This field is declared before every constant below because static fields initialise in
	 * textual order and each constructor adds to this list. If it were placed after them, it would
	 * still be null when they register.
	 */
	private static final Array<DialogAction> registry = new Array<>();
	/**
	 * The about dialog is not a question. It loads the about panel with the current module's
	 * title, description and icon, and ignores the callback, so a caller's callback is never
	 * answered through this asker.
	 */
	public static final DialogAction aboutDialog = new DialogAction("about", true, (hostApp, callback) -> {
		final Description info = hostApp.getCurrentModuleConfig().info();
		final AboutPanel aboutPanel;
		(aboutPanel = WidgetLoader.loadWidgetByClass(hostApp, AboutPanel.class, false)).init(hostApp, info.title(), info.description(), info.icon());
		MessageBox.show(hostApp, aboutPanel, MessageBox.Buttons.Ok, null, null);});
    public static final DialogAction askForTradDialog  = new DialogAction("askForTrad", false, (hostApp, callback) -> {
		MessageBox.show(hostApp, MessageBox.Buttons.YesNoAlwaysno, callback, null, Strings.askForTrad);
    });
	public static final DialogAction abortDialog
	= new DialogAction("abord", true, (hostApp, callback) -> {
		MessageBox.show(hostApp, MessageBox.Buttons.OkDontshowagain, callback, null, Strings.actionAborded);
	});
	public static final DialogAction notSupportedDialog
	= new DialogAction("notSupported", true, (hostApp, callback) -> {
		MessageBox.show(hostApp, MessageBox.Buttons.OkDontshowagain, callback, null, Strings.actionNotSupported);
	});
	/** The not-supported dialog under the name the editor's actions use for an invalid operation. */
	public static final DialogAction invalidOperationDialog = notSupportedDialog;
	private static DialogAction contactSupportDialog = new DialogAction("contactSupport", true, (hostApp, callback) -> {
		MessageBox.show(hostApp, MessageBox.Buttons.OkDontshowagain, callback, null, Strings.contactSupport);
	});

	public static final DialogAction quitDialog = new DialogAction("quit", true, (hostApp, callback) -> {
		MessageBox.show(hostApp, MessageBox.Buttons.YesNoAlwaysyes, callback, null, Strings.quit);
	});
	public static final DialogAction closeWithoutSaveDialog = new DialogAction("closeWithoutSave", true, (hostApp, callback) -> {
		MessageBox.show(hostApp, MessageBox.Buttons.YesNoAlwaysyes, callback, null, Strings.closeWithoutSave);
	});
	public static final DialogAction quitWithoutSaveDialog = new DialogAction("quitWithoutSave", true, (hostApp, callback) -> {
		MessageBox.show(hostApp, MessageBox.Buttons.YesNoAlwaysyes, callback, null, Strings.quitWithoutSave);
	});
	public static final DialogAction emptyModelDialog = new DialogAction("emptyModel", true, (hostApp, callback) -> {
		MessageBox.show(hostApp, MessageBox.Buttons.OkDontshowagain, callback, null, Strings.modelEmpty);
	});
	public static final DialogAction modelErrorNotFoundDialog = new DialogAction("modelErrorNotFound", true, (hostApp, callback) -> {
		MessageBox.show(hostApp, MessageBox.Buttons.OkDontshowagain, callback, null, Strings.modelNotFoundOrError);
	});
	public final String key;
	public final boolean rememberable;
	public final Asker asker;
	/**
	 * The search is linear in registration order, so with duplicate keys the first one registered
	 * wins. An unknown key throws IllegalArgumentException carrying that key.
	 */
	public static DialogAction findByKey(String key) {
		for (DialogAction action : registry) if (action.key.equals(key)) return action;
		throw new IllegalArgumentException(key);
	}
	public DialogAction(String key, boolean rememberable, Asker asker) {
		this.key = key;
		this.rememberable = rememberable;
		this.asker = asker;
		// Every instance registers here, including instances built outside this class. The
		// invalidOperationDialog alias adds no entry because it reuses an existing instance.
		registry.add(this);
	}
}
