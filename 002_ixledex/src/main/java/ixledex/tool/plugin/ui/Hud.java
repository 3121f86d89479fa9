/*
 * Offers message, confirmation, input, choice and file-selection dialogs for the App it was built
 * with, through MessageBox and one shared FileBrowser. Answers reach callers as ValueCallback
 * calls. The Sync variants pass a BlockingValue as that callback and then read it.
 * toMessageBoxListener turns Yes and No presses into onValid and onInvalid. showPopup checks the
 * app's PopupPreferences before asking through a PopupType's presenter. Every browse method sets
 * up the same browser with open and then adds its dialog to the GUI, so the browser's current
 * folder carries over from one request to the next.
 */
package ixledex.tool.plugin.ui;

import app.App;
import app.BlockingValue;
import app.PopupPreferences;
import app.UiStrings;
import app.ValueCallback;

import ixledex.tool.io.FileUtils;
import ixledex.tool.plugin.ui.component.browser.ExtensionFileFilter;
import ixledex.tool.plugin.ui.component.browser.FileBrowser;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.log.Log;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * The Heads-up Display defines simple modal interactions for obtaining information, asking for choice or simply
 * showing a message.
 */
public final class Hud {
    private final App editor;
    private final FileBrowser browser;

    /**
     * A panel shown as the body of a message box that also acts as that box's choice listener.
     * showContent takes the buttons from getMessageType and calls init once the box exists.
     */
    public static abstract class MessageBoxContent extends Panel implements MessageBox.ChoiceListener {
        protected abstract MessageBox.ButtonSet getMessageType ();

        protected abstract void init (MessageBox messageBox);
    }

    /**
     * Adapts a ValueCallback to button choices: Yes validates with null, No invalidates, and any
     * other option throws RuntimeException. It therefore suits only button sets whose choices
     * arrive as Yes or No. A null callback gives a null listener, and the listener always returns
     * true.
     */
    private static MessageBox.ChoiceListener toMessageBoxListener (final ValueCallback<Void> valueCallback) {
        if (valueCallback == null) return null;
        return (buttonSet, option) -> {
            switch (option) {
                case Yes:
                    valueCallback.onValid(null);
                    break;
                case No:
                    valueCallback.onInvalid();
                    break;
                default:
                    throw new RuntimeException();
            }
            return true;
        };
    }

    /**
     * @param message The message could also be a {@link UiStrings} text expression.
     */
    public final void showMessage (Object message) {
        showMessage(message, null);
    }

    private void showMessageSync (Object message) {
        BlockingValue<Void> blocker = new BlockingValue<>();
        showMessage(message, blocker);
        // Blocks the calling thread until the message box's listener settles the blocker.
        blocker.awaitValue();
    }

    private void showMessage (Object message, ValueCallback<Void> callback) {
        MessageBox.show(editor, MessageBox.ButtonSet.Ok, toMessageBoxListener(callback), null, message);
    }

    private void showWidget (com.ixledex.ui.widget.Widget widget) {
        BlockingValue<Void> blocker = new BlockingValue<>();
        MessageBox.show(editor, widget, MessageBox.ButtonSet.Ok, toMessageBoxListener(blocker), null);
        // The widget is shown with an Ok button, and the caller waits here until the adapted
        // listener settles the blocker.
        blocker.awaitValue();
    }

    public final MessageBox showContent (MessageBoxContent contentPanel) {
        // The panel is passed both as the content and as the listener. init runs after show, so
        // the panel receives the box that is already displayed.
        MessageBox messageBox = MessageBox.show(editor, contentPanel, contentPanel.getMessageType(), contentPanel, null);
        contentPanel.init(messageBox);
        return messageBox;
    }

    /**
     * @param message The message could also be a {@link UiStrings} text expression.
     */
    public final void confirm (ValueCallback<Void> callback, Object message) {
        MessageBox.show(editor, MessageBox.ButtonSet.YesNo, toMessageBoxListener(callback), null, message);
    }

    private boolean confirmSync (Object message) {
        BlockingValue<Void> blocker = new BlockingValue<>();
        confirm(blocker, message);
        return blocker.isValid();
    }

    /**
     * @param callback Validated if the message is confirmed, invalidated otherwise
     */
    private void confirmWidget (ValueCallback<Void> callback, com.ixledex.ui.widget.Widget widget) {
        MessageBox.show(editor, widget, MessageBox.ButtonSet.YesNo, toMessageBoxListener(callback), null);
    }

    private boolean confirmWidgetSync (com.ixledex.ui.widget.Widget widget) {
        BlockingValue<Void> blocker = new BlockingValue<>();
        MessageBox.show(editor, widget, MessageBox.ButtonSet.YesNo, toMessageBoxListener(blocker), null);
        return blocker.isValid();
    }

    /**
     * @param listener Receives the button chosen
     */
    private void showOkCancel (com.ixledex.ui.widget.Widget widget, MessageBox.ChoiceListener listener) {
        MessageBox.show(editor, widget, MessageBox.ButtonSet.OkCancel, listener, null);
    }

    /**
     * @param callback Receives the entered input
     */
    public final void showInput (ValueCallback<String> callback, Object data, String defaultValue, Predicate<String> validator) {
        // Passes no title and asks for single-line input, forwarding the validator to
        // MessageBox.showInput as given.
        MessageBox.showInput(editor, callback, null, data, defaultValue, false, validator);
    }

    private String showInputSync (Object title, Object data, String defaultValue, boolean multiline) {
        BlockingValue<String> blocker = new BlockingValue<>();
        // Multiline input is allowed on request, no validator is applied, and the entered text is
        // returned once the blocker receives it.
        MessageBox.showInput(editor, blocker, title, data, defaultValue, multiline, (Predicate<String>) null);
        return blocker.awaitValue();
    }

    public final void showChoice (ValueCallback<Object> callback, Object data, Object message, Object[] choices, Object preselect) {
        MessageBox.showChoice(editor, callback, data, message, choices, preselect);
    }

    /**
     * @param action The existing types could be found under {@link PopupType#about} for instance.
     */
    public final void showPopup (PopupType action) {
        showPopup(action, null);
    }

    /**
     * @param action   The existing types could be found under {@link PopupType#about} for instance.
     * @param callback Validated with the user's answer, or invalidated if there is none.
     */
    public final void showPopup (final PopupType action, final ValueCallback<Boolean> callback) {
        final PopupPreferences config;
        // When preferences exist and say not to ask for this action, the dialog is skipped: a
        // remembering action validates with true and any other invalidates. Without preferences
        // the dialog is always shown.
        if ((config = editor.getPopupPreferences()) != null && !config.shouldAsk(action)) {
            // Popup already answered. Use this value
            if (callback != null) {
                if (action.remembersChoice) callback.onValid(true);
                else callback.onInvalid();
            }
            return;
        }

        // Maps the chosen option to a result, and a null result invalidates the callback. For
        // example, Yes gives true, Cancel gives null and so onInvalid, and AlwaysNotagain on a
        // remembering action stores the preference and gives true.
        action.presenter.ask(editor, (buttonSet, option) -> {
            Boolean result = null;
            switch (option) {
                case Yes:
                    result = true;
                    break;
                case No:
                    // No counts as an explicit false only in a Yes/No/Cancel set. In any other set
                    // the result stays null, so the callback is invalidated.
                    if (buttonSet == MessageBox.ButtonSet.YesNoCancel) result = false;
                    break;
                case AlwaysNotagain:
                    // Recording shouldAsk as false sends later calls for this action through the
                    // early return above.
                    if ((config != null)) config.setShouldAsk(action, false);
                    if (action.remembersChoice) result = true;
                    break;
                case Cancel:
                    break;
                default:
                    throw new RuntimeException();
            }
            if (callback != null) {
                if (result != null) callback.onValid(result);
                else callback.onInvalid();
            }
            return true;
        });
    }

    /**
     * A request for user input
     */
    public final static class InputRequest {
        /**
         * Holds the callback, data, title and validator for one text input; extra is always null.
         */
        private final ValueCallback<String> callback;
        private final Object extra;
        private final Object data;
        private final String title;
        private final Predicate<String> validator;

        public InputRequest (ValueCallback<String> callback, Object data, String title, Predicate<String> validator) {
            this.callback = callback;
            this.extra = null;
            this.data = data;
            this.title = title;
            this.validator = validator;
        }

        public final ValueCallback<String> getCallback() {
            return callback;
        }

        private Object getExtra() {
            return extra;
        }

        public final Object getData() {
            return data;
        }

        public final String getTitle() {
            return title;
        }

        public final Predicate<String> getValidator() {
            return validator;
        }
    }

    public final static class ActionRequest {
        /**
         * Pairs a PopupType with the callback that receives its answer, the same two values that
         * showPopup takes.
         */
        private final PopupType action;
        private final ValueCallback<Boolean> callback;

        public ActionRequest (PopupType action, ValueCallback<Boolean> callback) {
            this.action = action;
            this.callback = callback;
        }

        public final PopupType getAction() {
            return action;
        }

        public final ValueCallback<Boolean> getCallback() {
            return callback;
        }
    }

    public final static class FileTarget {
        /**
         * Carries only a file callback, which browseFromCallback hands to an unfiltered browser.
         */
        private final ValueCallback<File> callback;
        private final Object data;

        public FileTarget (ValueCallback<File> callback) {
            this.callback = callback;
            this.data = null;
        }

        public final ValueCallback<File> getCallback() {
            return callback;
        }

        private Object getData() {
            return data;
        }
    }

    /**
     * A request for a file browser dialog.
     */
    public final static class FileRequest {
        private final ValueCallback<File> callback;
        private final Object data;
        /**
         * The filters offered in the browser. When filter is null, browseWithRequest preselects
         * the first one, so the list must then hold at least one element.
         */
        private final Array<Predicate<File>> filters;
        private Predicate<File> filter = null;
        private Path path = null;

        private FileRequest (ValueCallback<File> callback, Object data, Predicate<File> filter) {
            // Wraps the single filter into a one-element list and leaves filter and path null.
            this(callback, data, Array.of(filter));
        }

        /**
         * Sets the start folder in place and returns this for chaining. browseWithRequest applies
         * the folder before opening the browser.
         */
        private FileRequest withPath (Path path) {
            this.path = path;
            return this;
        }

        public FileRequest (ValueCallback<File> callback, Object data, Array<Predicate<File>> filters) {
            this.callback = callback;
            this.data = data;
            this.filters = filters;
        }

        private FileRequest (ValueCallback<File> callback, Object data, Array<Predicate<File>> filters, Predicate<File> filter, Path path) {
            this.callback = callback;
            this.data = data;
            this.filters = filters;
            this.filter = filter;
            this.path = path;
        }

        private ValueCallback<File> getCallback() {
            return callback;
        }

        private Object getData() {
            return data;
        }

        private Array<Predicate<File>> getFilters() {
            return filters;
        }

        private Predicate<File> getFilter() {
            return filter;
        }

        private Path getPath() {
            return path;
        }
    }

    /**
     * @param data Passed on to the file browser.
     */
    public final void browseFiles (ValueCallback<File> callback, Object data) {
        // Accepts directories only; toString supplies the localized folder text for this filter.
        Predicate<File> filter = new Predicate<File>() {
            @Override
            public final String toString() {
                return UiStrings.folder.getText();
            }

            private boolean accept(File file) {
                return file.isDirectory();
            }

            @Override
            public final boolean test(File file) {
                return file.isDirectory();
            }

            private Predicate<File> filter = null;
        };
        Array<Predicate<File>> filters = new Array(1);
        filters.add(filter);
        // Passes the same arguments to open as browseDirectories.
        browser.open(callback, filters, null, null, true, true, false, data);
        editor.getGui().addDialog(browser.getDialog());
    }

    private void browseDirectories (ValueCallback<File> callback, Object data) {
        Predicate<File> filter = new Predicate<File>() {
            @Override
            public final String toString() {
                return UiStrings.folder.getText();
            }

            private boolean accept(File file) {
                return file.isDirectory();
            }

            @Override
            public final boolean test(File file) {
                return file.isDirectory();
            }

            private Predicate<File> filter = null;
        };
        Array<Predicate<File>> filters = new Array(1);
        filters.add(filter);
        browser.open(callback, filters, null, null, true, true, false, data);
        editor.getGui().addDialog(browser.getDialog());
    }

    private void browseFilesNamed (ValueCallback<File> callback, Object data, String defaultName) {
        // Opens with no filters and a preset file name.
        browser.open(callback, null, null, defaultName, false, true, false, data);
        editor.getGui().addDialog(browser.getDialog());
    }

    private void browseFromCallback (FileTarget fileRequest) {
        browseAnyFile(fileRequest.getCallback(), null);
    }

    public final void browseAnyFile (ValueCallback<File> callback, Object data) {
        browseWithFilters(callback, null, null, data);
    }

    /**
     * Shows a file browser dialog with a filter for the given file extension.
     */
    public final void browseWithExtension (ValueCallback<File> callback, final String extension, final String description) {
        // An empty extension or "*" disables filtering. Otherwise matching is case-insensitive
        // because both sides are lowercased, so "PNG" matches photo.png.
        final String fileExtensionLowercase = (extension.length() == 0 || extension.equals("*")) ? null : extension.toLowerCase();

        Array<Predicate<File>> filters = null;
        if (fileExtensionLowercase != null) {
            Predicate<File> filter = new Predicate<File>() {
                @Override
                public final String toString() {
                    return description;
                }

                private boolean accept(File file) {
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(fileExtensionLowercase);
                }

                @Override
                public final boolean test(File file) {
                    // Directories always pass, so the user can move into them. endsWith does not
                    // require a dot, so "png" also matches a file named xpng.
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(fileExtensionLowercase);
                }
            };
            filters = new Array(1);
            filters.add(filter);
        }
        // includeAllFilesFilter is true only when filters were built, so browseFilteredFiles never
        // adds to a null list when called from here.
        browseFilteredFiles(callback, filters, null, filters != null);
    }

    /**
     * Prompt for a file with the provided filter.
     */
    public final void browseFilteredFiles (ValueCallback<File> callback, Array<Predicate<File>> filters, Predicate<File> defaultFilter, boolean includeAllFilesFilter) {
        // Appends a catch-all filter that accepts every file and is labelled "*". This changes the
        // caller's list, which must be non-null when the flag is set.
        if (includeAllFilesFilter) {
            Predicate<File> filter = new Predicate<File>() {
                @Override
                public final String toString() {
                    return "*";
                }

                private boolean accept() {
                    return true;
                }

                @Override
                public final boolean test(File file) {
                    return true;
                }
            };
            filters.add(filter);
        }
        browseWithFilters(callback, filters, defaultFilter, null);
    }

    /**
     * @param data Passed on to the file browser.
     */
    private void browseWithFilters (ValueCallback<File> callback,
                                     Array<Predicate<File>> filters, final Predicate<File> filter, Object data) {
        browser.open(callback, filters, filter, null, true, false, false, data);
        editor.getGui().addDialog(browser.getDialog());
    }

    public final void browseWithDescription (ValueCallback<File> callback, final Object data, final String description) {
        // ExtensionFileFilter receives the data along with the description, and the same data also
        // travels in the FileRequest.
        ExtensionFileFilter extensionFilter = new ExtensionFileFilter(description, data);
        Array<Predicate<File>> filters = new Array();
        filters.add(extensionFilter);
        browseWithRequest(new FileRequest(callback, data, filters));
    }

    public final void browseWithRequest (FileRequest fileRequest) {
        // An explicit filter is used when set; otherwise the first entry of filters is
        // preselected.
        Predicate<File> defaultFilter = fileRequest.getFilter() != null ? fileRequest.getFilter() : fileRequest.getFilters().get(0);
        // The folder is set before open so that the browser starts there.
        if (fileRequest.getPath() != null) setBrowserPath(FileUtils.toPathString(fileRequest.getPath()));
        browser.open(fileRequest.getCallback(), fileRequest.getFilters(), defaultFilter, null, true, false, true, fileRequest.getData());
        editor.getGui().addDialog(browser.getDialog());
    }

    /**
     * Sets the folder in which the file browser will start.
     */
    public final void setBrowserPath (String path) {
        browser.setCurrentFolder(path);
    }

    /**
     * @return the current folder the UI is set in (browser)
     */
    public final String getBrowserPath () {
        return browser.getCurrentFolder();
    }

    private Hud (App editor, FileBrowser fileBrowser) {
        this.editor = editor;
        browser = fileBrowser;
    }

    /**
     * Opens a file with system application.
     */
    public final void showFile (File file) {
        editor.getPlatform().openFile(file);
    }

    /**
     * @param windowTitle The message could also be a {@link UiStrings} text expression.
     */
    public final void showSupportMessage (Object windowTitle) {
        showMessage(UiStrings.contactSupport.format(windowTitle));
    }

    /**
     * Logs the error and shows it in a support message.
     */
    public final void showError (Throwable e) {
        // Builds text from the exception's simple class name, its message when there is one, and
        // its first stack frame. For example, it gives IOException: denied, a new line, then a tab
        // and the top frame. That text is shown through the support message.
        Log.printStack(e);
        String message = e.getMessage();
        StringBuilder builder = new StringBuilder();
        builder.append(e.getClass().getSimpleName());
        if (message != null) {
            builder.append(": ").append(message);
        }
        StackTraceElement[] elements = e.getStackTrace();
        builder.append("\n\tat ").append(elements[0]);
        showSupportMessage(builder.toString());
    }

    /**
     * Logs the error and shows it in a support message.
     */
    private void showErrorDialog (Throwable e) {
        // Follows the same steps as showError and produces the same text.
        Log.printStack(e);
        String message = e.getMessage();
        StringBuilder label = new StringBuilder();
        label.append(e.getClass().getSimpleName());
        if (message != null) {
            label.append(": ").append(message);
        }

        StackTraceElement[] elements = e.getStackTrace();
        label.append("\n\tat ").append(elements[0]);

        showSupportMessage(label.toString());
    }

    public final FileBrowser getBrowser () {
        return browser;
    }
}
