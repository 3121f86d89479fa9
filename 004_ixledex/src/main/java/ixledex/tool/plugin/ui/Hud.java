package ixledex.tool.plugin.ui;

import app.AppContext;
import app.ProgressReporter;
import app.StudioSettings;
import app.Strings;
import app.ValidCallback;

import ixledex.tool.io.FileUtils;
import ixledex.tool.plugin.ui.component.browser.ExtensionFileFilter;
import ixledex.tool.plugin.ui.component.browser.FileBrowserController;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.log.Log;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Predicate;

public final class Hud {
	private final AppContext hostApp;
	private final FileBrowserController browser;

	private static MessageBox.Callback toMessageBoxCallback(ValidCallback<Void> callback) {
		if (callback == null) return null;
		// Yes maps to valid with no value and No to cancel; any other answer throws, so this
		// adapter only suits Ok and YesNo boxes.
		return (type, answer) -> {
			switch (answer) {
			case Yes: callback.onValid(null); break;
			case No: callback.onCancel(); break;
			default: throw new RuntimeException();
			}
			return true;
		};
	}
	public final void showInfo(Object message) {
		showInfoWithCallback(message, (ValidCallback<Void>) null);
	}
	private void showInfoAndWait(Object message) {
		// The reporter doubles as the callback, and waitResult blocks the caller until the box is
		// answered.
		ProgressReporter reporter = new ProgressReporter<>();
		showInfoWithCallback(message, reporter);
		reporter.waitResult();
	}
	public final void showInfoWithCallback(Object message, ValidCallback<Void> callback) {
		MessageBox.show(hostApp, MessageBox.Buttons.Ok, toMessageBoxCallback(callback), null, message);
	}
	public final void showWidgetAndWait(Widget widget) {
		ProgressReporter reporter = new ProgressReporter<>();
		MessageBox.show(hostApp, widget, MessageBox.Buttons.Ok, toMessageBoxCallback(reporter), null);
		reporter.waitResult();
	}
	/** Shows the widget in a message box with an Ok button, without waiting. */
	public final void showWidget(Widget widget) {
		MessageBox.show(hostApp, widget, MessageBox.Buttons.Ok, null, null);
	}
	/** Same as showContent. */
	public final MessageBox showMessageBox(MessageBoxContent content) {
		return showContent(content);
	}

	public final MessageBox showContent(MessageBoxContent content) {
		// The content is both the box's body and its callback; init runs after show so it receives
		// the created box.
		MessageBox mb = MessageBox.show(hostApp, content, content.getMessageType(), content, null);
		content.init(mb);
		return mb;
	}
    /**
     * Queue a message box.
     * @param callback
     *   The callback, made valid on Yes and cancelled on No, or {@code null}.
     * @param message
     *   The message text.
     */
    public final void showYesNo(ValidCallback<Void> callback, Object message) {
        MessageBox.show(hostApp, MessageBox.Buttons.YesNo, toMessageBoxCallback(callback), null, message);
    }
    /** Same as showYesNo (the name the file browser calls). */
    public final void confirm(ValidCallback<Void> callback, Object message) {
        showYesNo(callback, message);
    }
    public final boolean confirm(Object message) {
    	ProgressReporter reporter = new ProgressReporter<>();
    	showYesNo(reporter, message);
    	// True only when Yes was chosen; No comes through as a cancel.
    	return reporter.waitValid();
    }
    private void showYesNoWidget(ValidCallback<Void> callback, Widget widget) {
    	MessageBox.show(hostApp, widget, MessageBox.Buttons.YesNo, toMessageBoxCallback(callback), null);
    }
    public final boolean confirmWidget(Widget widget) {
    	ProgressReporter reporter = new ProgressReporter<>();
    	MessageBox.show(hostApp, widget, MessageBox.Buttons.YesNo, toMessageBoxCallback(reporter), null);
    	return reporter.waitValid();
    }
	public final void showOkCancel(Widget widget, MessageBox.Callback callback) {
		MessageBox.show(hostApp, widget, MessageBox.Buttons.OkCancel, callback, null);
	}
	/**
	 * Queue a input box.
	 *
	 * @param callback
	 *   The callback to call with the entered text, or {@code null}.
	 * @param validator
	 *   The validator of the text field.
	 */
	public final void showInput(ValidCallback<String> callback, Object value, String title, Predicate<String> validator) {
		MessageBox.showInput(hostApp, callback, null, value, title, false, validator);
	}
	public final String askInput(Object value, String title) {
		ProgressReporter reporter = new ProgressReporter<>();
		// Passing true here and no validator differs from showInput, which passes false and the
		// caller's validator.
		MessageBox.showInput(hostApp, reporter, null, value, title, true, null);
		// The reporter is raw, so the result is cast; it holds whatever text the input box
		// returned.
		return (String) reporter.waitResult();
	}
	public final void showChoice(ValidCallback<Object> onSelect, Object message, Object title, Object[] options, Object completer) {
		MessageBox.showChoice(hostApp, onSelect, message, title, options, completer);
	}
	/** Same as showInput (the name the viewer's model tree uses). */
	public final void prompt(ValidCallback<String> callback, Object value, String title, Predicate<String> validator) {
		showInput(callback, value, title, validator);
	}
	/** Same as showChoice (the name the viewer's model tree uses). */
	public final void choose(ValidCallback<Object> onSelect, Object message, Object title, Object[] options, Object completer) {
		showChoice(onSelect, message, title, options, completer);
	}
	/** Same as showDialog (the name the editor's callbacks use when a choice is abandoned). */
	public final void closeDialog(DialogAction dialog) {
		showDialog(dialog);
	}

	public final void showDialog(DialogAction dialog) {
		showDialogWithCallback(dialog, (ValidCallback<Boolean>) null);
	}
	/**
	 * Show the dialog's message box, unless the settings say it is not to be shown; then the callback is answered at once.
	 */
	public final void showDialogWithCallback(DialogAction dialog, ValidCallback<Boolean> callback) {
		final StudioSettings s;
		// A null settings object means the dialog is always asked; otherwise the stored reply
		// decides. When it is not to be shown, the callback gets true on valid for rememberable
		// dialogs and a cancel for the rest.
		if ((s = hostApp.getProjectStore()) == null || s.isDialogReply(dialog)) {
			dialog.asker.ask(hostApp, (type, answer) -> {
				Boolean v;
				switch (answer) {
				case Yes: v = Boolean.TRUE; break;
				// No counts as a false answer only in a three-way box; in any other type it is
				// treated like Cancel, so the callback sees a cancel.
				case No: if (type == MessageBox.Buttons.YesNoCancel) {
					v = Boolean.FALSE;
				} else {
					v = null;
				} break;
				case Cancel: v = null; break;
				// Choosing "always/not again" stores false for this dialog, so later calls skip
				// the box and take the branch further down.
				case AlwaysNotagain:
					if (s != null) s.setDialogReply(dialog, false);
					// Only rememberable dialogs turn the "always" answer into a valid true; others
					// report a cancel.
					v = dialog.rememberable ? Boolean.TRUE : null;
					break;
				// Any answer not listed here throws, so a new answer kind must be added to this
				// switch.
				default: throw new RuntimeException();
				}
				if (callback != null) {
					if (v != null)
						callback.onValid(v);
					else
						callback.onCancel();
				}
				// Returning true tells the message box the answer was handled.
				return true;
			});
		} else if (callback != null) {
			if (dialog.rememberable)
				callback.onValid(Boolean.TRUE);
			else
				callback.onCancel();
		}
	}
	/**
	 * Open a file.
	 * @param file The file to open.
	 */
	public final void openFile(File file) {
		hostApp.getFileOpener().openFile(file);
	}
	/**
	 * Shows the message within the contact-support text.
	 */
	public final void contactSupport(Object message) {
		showInfoWithCallback(Strings.contactSupport.format(message), (ValidCallback<Void>) null);
	}
	/**
	 * A dialog action shows its dialog; anything else is shown as an information message.
	 */
	public final void show(Object message) {
		if (message instanceof DialogAction) {
			showDialog((DialogAction) message);
		} else {
			showInfo(message);
		}
	}
	public final void showMessage(Object message) {
		showInfo(message);
	}
	public final void notify(Object message) {
		showInfo(message);
	}
	public final void handle(Object context, Throwable error) {
		showErrorWithContext(context, error);
	}
	public final void chooseFile(ValidCallback<File> callback, Object source) {
		browseFile(callback, source);
	}
	public final void openFile(ValidCallback<File> callback, Object source) {
		browseFile(callback, source);
	}
	public final void showError(Throwable error) {
		showErrorWithContext(null, error);
	}
	/**
	 * Log the error and show it to the user.
	 */
	public final void showErrorWithContext(Object context, Throwable error) {
		// The full stack goes to the log; the user sees only the context line, the exception's
		// simple name, its message if any, and the top frame.
		Log.printStack(error);
		String message = error.getMessage();
		StringBuilder b = new StringBuilder();
		if (context != null) {
			b.append(context).append("\n");
		}
		b.append(error.getClass().getSimpleName());
		if (message != null) b.append(": ").append(message);
		StackTraceElement[] stack = error.getStackTrace();
		// An exception can have an empty stack trace, so the first frame is read only when
		// present.
		if (stack.length > 0) {
			b.append("\n\tat ").append(stack[0]);
		}
		contactSupport(b.toString());
	}
	/**
	 *
	 * @param callback
	 *   The callback to call with the found file.
	 * @param source
	 *   An identifier for the source of this request.
	 */
	public final void browseFile(ValidCallback<File> callback, Object source) {
		browseFileWithFilter(callback, null, false, source);
	}
	/**
	 *
	 * @param callback
	 *   The callback to call with the found file.
	 * @param filter
	 *   An optional filter on the directories, or {@code null}.
	 */
	public final void browseFileWithFilter(ValidCallback<File> callback, Predicate<File> filter, boolean allowAll, Object source) {
		// One entry: a directory-only filter labelled with the folder text.
		final Array<Predicate<File>> filters = new Array<>(1);
		// Accepts directories only, narrowed by the optional filter
		filters.add(new Predicate<File>() {
			@Override
			public final String toString() {
				return Strings.folder.getText();
			}
			@Override
			public final boolean test(File file) {
				if (!file.isDirectory()) return false;
				if (filter != null) return filter.test(file);
				return true;
			}
		});
		// A given filter is the one chosen; with none, every file can be picked.
		browser.open(callback, filters, filter != null ? filters.get(0) : null, null, true, true, allowAll, false, source);
		hostApp.getUi().addDialog(browser.getDialog());
	}
	public final void browseFileWithTitle(ValidCallback<File> callback, Object source, String title) {
		browser.open(callback, null, null, title, false, true, false, false, source);
		hostApp.getUi().addDialog(browser.getDialog());
	}
	private void showFileCallback(FileCallback fc) {
		browseFolder(fc.getCallback(), null);
	}
	public final void browseFolder(ValidCallback<File> callback, Object source) {
		openBrowser(callback, null, null, source);
	}
	/**
	 * Open a file browser filtered by a file extension.
	 *
	 * @param extension
	 *   The extension of the file, only matching files and directories are shown.
	 *   An empty extension or {@code "*"} shows everything.
	 * @param title
	 *   The description of the extension filter.
	 */
	public final void browseFileByExtension(ValidCallback<File> callback, String extension, final String title) {
		final String _extension;
		// Lower-cased once here so the per-file test only lowers the file name.
		if (extension.length() != 0 && !extension.equals("*")) _extension = extension.toLowerCase();
		else _extension = null;
		// Without an extension no filter list is built, and allowAll is passed false so
		// browseFiles does not add to a null list.
		final Array<Predicate<File>> filters = _extension != null ? new Array<>(1) : null;
		if (filters != null) filters.add(new Predicate<File>() {
			@Override
			public final String toString() {
				return title;
			}
			@Override
			public final boolean test(File file) {
				if (file.isDirectory()) return true;
				// Not case-sensitive:
				if (file.getName().toLowerCase().endsWith(_extension)) return true;
				return false;
			}
		});
		browseFiles(callback, filters, null, filters != null);
	}
	public final void browseFiles(ValidCallback<File> callback, Array<Predicate<File>> filters, Predicate<File> filterToEdit, boolean allowAll) {
		final String description = "*";
		// When allowAll is true, filters must not be null, since the catch-all "*" filter is
		// appended to it.
		if (allowAll) filters.add(new Predicate<File>() {
			@Override
			public final String toString() {
				return description;
			}
			@Override
			public final boolean test(File file) {
				return true;
			}
		});
		openBrowser(callback, filters, filterToEdit, null);
	}
	private void openBrowser(ValidCallback<File> callback, Array<Predicate<File>> filters, Predicate<File> filterToEdit, Object extraData) {
		browser.open(callback, filters, filterToEdit, null, true, false, false, false, extraData);
		hostApp.getUi().addDialog(browser.getDialog());
	}
	/**
	 * Opens a file browser with a single extension filter.
	 *
	 * @param callback
	 *   The callback to call with the selected file.
	 * @param source
	 *   An optional object to identify the source of this request.
	 */
	public final void browseWithDefault(ValidCallback<File> callback, Object source, String extension) {
		final Predicate<File> browserFilter = new ExtensionFileFilter(extension, source);
		final Array<Predicate<File>> files = new Array<>();
		files.add(browserFilter);

		final BrowseRequest request = new BrowseRequest(callback, source, files);
		showBrowser(request);
	}
	public static final class BrowseRequest {
		private final ValidCallback<File> callback;
		private final Object source;
		private final Array<Predicate<File>> files;
		private Predicate<File> filter = null;
		private Path path = null;
		/**
		 * Wraps a single filter as a one-entry list.
		 */
		private BrowseRequest(ValidCallback<File> callback, Object source, Predicate<File> filter) {
			this(callback, source, Array.of(filter));
		}
		private BrowseRequest withPath(Path path) {
			this.path = path;
			return this;
		}
		public BrowseRequest(ValidCallback<File> callback, Object source, Array<Predicate<File>> files) {
			this.callback = callback;
			this.source = source;
			this.files = files;
		}
		/**
		 * Creates a request without a source.
		 *
		 * @param callback
		 *   The callback to invoke with the selected file.
		 * @param files
		 *   The file filters used for the browser.
		 * @param filter
		 *   The filter to use first, or {@code null} for the first of {@code files}.
		 */
		public BrowseRequest(ValidCallback<File> callback, Array<Predicate<File>> files, Predicate<File> filter) {
			this.callback = callback;
			this.source = null;
			this.files = files;
			this.filter = filter;
			this.path = null;
		}
		private ValidCallback<File> getCallback() {
			return callback;
		}
		private Object getTarget() {
			return source;
		}
		private Array<Predicate<File>> getFiles() {
			return files;
		}
		private Predicate<File> getFilter() {
			return filter;
		}
		private Path getPath() {
			return path;
		}
	}
	public final void showBrowser(BrowseRequest request) {
		// Without an explicit filter the first entry of the list is selected, so the list must not
		// be empty.
		final Predicate<File> filter = request.getFilter() != null ? request.getFilter() : request.getFiles().get(0);
		// The path is applied before open so the browser starts there.
		if (request.getPath() != null) {
			navigateTo(FileUtils.getPathString(request.getPath()));
		}
		browser.open(request.getCallback(), request.getFiles(), filter, null, true, false, false, true, request.getTarget());
		hostApp.getUi().addDialog(browser.getDialog());
	}
	/** Same as browseWithDefault: the browser in save mode, filtered by the extension. */
	public final void saveFile(ValidCallback<File> callback, Object source, String extension) {
		browseWithDefault(callback, source, extension);
	}
	public final void navigateTo(final String fullPath) {
		browser.setPath(fullPath);
	}
	public final String getPath() {
		return browser.getPath();
	}

	private Hud(AppContext hostApp, FileBrowserController browser) {
		this.hostApp = hostApp;
		this.browser = browser;
	}
	public final FileBrowserController getBrowser() {
		return browser;
	}
	public static final class FileCallback {
		private final ValidCallback<File> callback;
		private final Object target;
		public FileCallback(ValidCallback<File> callback) {
			this.callback = callback;
			this.target = null;
		}
		public final ValidCallback<File> getCallback() {
			return callback;
		}
		private Object getTarget() {
			return target;
		}
	}
	public static final class InputRequest {
		private final ValidCallback<String> callback;
		private final Object extra;
		private final Object value;
		private final String title;
		private final Predicate<String> validator;
		public InputRequest(ValidCallback<String> callback, Object value, String title, Predicate<String> validator) {
			this.callback = callback;
			this.extra = null;
			this.value = value;
			this.title = title;
			this.validator = validator;
		}
		public final ValidCallback<String> getCallback() {
			return callback;
		}
		private Object getExtra() {
			return extra;
		}
		public final Object getValue() {
			return value;
		}
		public final String getTitle() {
			return title;
		}
		public final Predicate<String> getValidator() {
			return validator;
		}
	}
	public static final class ActionCallback {
		private final DialogAction action;
		private final ValidCallback<Boolean> callback;

		public ActionCallback(DialogAction action, ValidCallback<Boolean> callback) {
			this.action = action;
			this.callback = callback;
		}

		public final DialogAction getAction() {
			return action;
		}

		public final ValidCallback<Boolean> getCallback() {
			return callback;
		}
	}
	/**
	 * A panel that also answers its own message box; subclasses give the box type and receive the
	 * box once shown.
	 */
	public abstract static class MessageBoxContent extends Panel implements MessageBox.Callback {
		protected abstract MessageBox.Buttons getMessageType();
		protected abstract void init(MessageBox mb);

	}

}
