/*
 * Puts the application's message boxes and file browser behind one SceneApp and one FileBrowser.
 * Dialog methods show a MessageBox and turn its answer into AssetCallback calls, mostly through
 * toPopupCallback. The AndWait and confirm variants pass a PendingResult as that callback and then
 * await it. showPopupWithResult adds the per-popup ask-again setting from AppSettings. Browse
 * methods build Predicate<File> filter lists, call browser.open and then add the browser's panel
 * to the UI as a dialog.
 */
package ixledex.tool.plugin.ui;

import app.AppSettings;
import app.AssetCallback;
import app.CommandType;
import app.FileUtils;
import app.PendingResult;
import app.SceneApp;

import ixledex.tool.plugin.ui.component.browser.FileBrowser;
import ixledex.tool.plugin.ui.component.browser.FileTypeFilter;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.io.log.Log;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;
import com.ixledex.util.Array;

import java.io.File;
import java.nio.file.Path;
import java.util.function.Predicate;

public final class Hud
{

    /**
     * Supplies the settings, the tool host and the UI that dialogs are added to.
     */
    private final SceneApp                                          context;

    /**
     * One browser reused by every browse method; each open call passes it a new callback, filter
     * list and options.
     */
    private final FileBrowser browser;

    /**
     * A null callback yields a null listener. Yes goes to onValid(null), No to onCancel, and any
     * other answer throws; true is returned for the two handled answers.
     */
    private static MessageBox.Listener toPopupCallback(AssetCallback<Void> callback)
    {
        return callback == null ? null : (popupType, answer) -> {
            switch(answer) {
                case Yes:
                    callback.onValid(null);
                    break;
                case No:
                    callback.onCancel();
                    break;
                default:
                    throw new RuntimeException();
            }
            return true;
        };
    }

    public final void showMessage(Object key)
    {
        showMessageWithCallback(key, null);
    }

    private void showMessageAndWait(Object key)
    {
        // The PendingResult serves as the callback, so the box's answer lands in it; await() is
        // called right after the box is shown.
        PendingResult<Void> pending = new PendingResult<>();
        showMessageWithCallback(key, pending);
        pending.await();
    }

    private void showMessageWithCallback(Object key, AssetCallback<Void> callback)
    {
        MessageBox.show(context, MessageBox.MessageType.Ok, toPopupCallback(callback), null, key);
    }

    private void showWidgetAndWait(Widget w)
    {
        PendingResult<Void> pending = new PendingResult<>();
        // Same pattern as showMessageAndWait, with a widget as the box body instead of a message
        // key.
        MessageBox.show(context, w, MessageBox.MessageType.Ok, toPopupCallback(pending), null);
        pending.await();
    }

    public final MessageBox showContent(MessageBoxContent panel)
    {
        MessageBox box = MessageBox.show(context,
                panel,
                panel.getMessageType(),
                panel,
                null);

        // init runs after show so the content receives the box it sits in; the same panel is also
        // the box's listener.
        panel.init(box);
        return box;
    }

    public final void showYesNo(AssetCallback<Void> callback, Object key)
    {
        MessageBox.show(context, MessageBox.MessageType.YesNo, toPopupCallback(callback), null, key);
    }

    private boolean confirmMessage(Object key)
    {
        PendingResult<Void> pending = new PendingResult<>();
        showYesNo(pending, key);
        // Yes completes pending through onValid and No through onCancel, and the result of
        // awaitValid() is returned.
        return pending.awaitValid();
    }

    private void showYesNoWidget(AssetCallback<Void> callback, Widget w)
    {
        MessageBox.show(context, w, MessageBox.MessageType.YesNo, toPopupCallback(callback), null);
    }

    private boolean confirmWidget(Widget w)
    {
        PendingResult<Void> pending = new PendingResult<>();
        // Same as confirmMessage, but the box body is a widget.
        MessageBox.show(context, w, MessageBox.MessageType.YesNo, toPopupCallback(pending), null);
        return pending.awaitValid();
    }

    private void showOkCancelWidget(Widget w, MessageBox.Listener popupHandler)
    {
        // The caller supplies the raw listener here, so answers are not routed through
        // toPopupCallback.
        MessageBox.show(context, w, MessageBox.MessageType.OkCancel, popupHandler, null);
    }

    public final void showInputDialog(
            AssetCallback<String> callback,
            Object message,
            String defaultValue,
            Predicate<String> validator)
    {
        // The title is null, false goes into the allowEmpty position, and the caller's validator
        // is passed through.
        MessageBox.showInput(context, callback, null, message, defaultValue, false, validator);
    }

    private String promptInput(Object title, Object message, String defaultValue, boolean allowEmpty)
    {
        PendingResult<String> pending = new PendingResult<>();
        // No validator is passed here; allowEmpty comes from the caller, and await() returns the
        // entered string.
        MessageBox.showInput(context, pending, title, message, defaultValue, allowEmpty, null);
        return pending.await();
    }

    private void showChoiceDialog(
            AssetCallback<Object> callback,
            Object title,
            Object message,
            Object[] choices,
            Object defaultChoice)
    {
        MessageBox.showChoice(context, callback, title, message, choices, defaultChoice);
    }

    public final void showPopup(PopupType popupType)
    {
        showPopupWithResult(popupType, null);
    }

    public final void showPopupWithResult(PopupType popupType, AssetCallback<Boolean> callback)
    {
        AppSettings prefs;
        // When the user has opted out of this popup, no box is shown: the callback gets TRUE for a
        // rememberable type and onCancel otherwise. With null settings the popup is always shown.
        if((prefs = context.getSettings()) != null && !prefs.shouldAsk(popupType)) {
            if(callback != null) {
                if(popupType.rememberable) {
                    callback.onValid(Boolean.TRUE);
                }
                else {
                    callback.onCancel();
                }
            }
            return;
        }

        popupType.handler.ask(context, (messageType, answer) -> {
            Boolean result;
            switch(answer) {
                // The opt-out is stored before the result is reported, so the next call for this
                // type takes the early return above.
                case AlwaysNotagain:
                    if(prefs != null) {
                        prefs.setAskAgain(popupType, false);
                    }
                    // QUIT is rememberable, so this answer reports TRUE for it; a non-rememberable
                    // type reports a cancel.
                    result = popupType.rememberable ? Boolean.TRUE : null;
                    break;
                case Yes:
                    result = true;
                    break;
                case No:
                    // No means false only for a YesNoCancel box; for other box types it is
                    // reported as a cancel, like Cancel.
                    if(messageType == MessageBox.MessageType.YesNoCancel) {
                        result = false;
                        break;
                    }
                    result = null;
                    break;
                case Cancel:
                    result = null;
                    break;
                default:
                    throw new RuntimeException();
            }
            // A null result becomes onCancel and any other result onValid.
            if(callback != null) {
                if(result != null) {
                    callback.onValid(result);
                }
                else {
                    callback.onCancel();
                }
            }
            return true;
        });
    }

    public final void openFile(File file)
    {
        context.getToolHost().open(file);
    }

    public final void showContactSupport(Object payload)
    {
        // The payload is turned into a contactSupport message and shown as a plain Ok box with no
        // callback.
        showMessageWithCallback(CommandType.contactSupport.toMessage(payload), null);
    }

    private void reportException(Throwable t)
    {
        Log.printStack(t);
        String msg = t.getMessage();
        StringBuilder builder;
        (builder = new StringBuilder()).append(t.getClass().getSimpleName());
        if(msg != null) {
            builder.append(": ").append(msg);
        }
        StackTraceElement el = t.getStackTrace()[0];
        builder.append("\n\tat ").append(el);
        showContactSupport(builder.toString());
    }

    private void reportThrowable(Throwable t)
    {
        Log.printStack(t);
        String msg = t.getMessage();
        StringBuilder builder;
        (builder = new StringBuilder()).append(t.getClass().getSimpleName());
        if(msg != null) {
            builder.append(": ").append(msg);
        }
        StackTraceElement el = t.getStackTrace()[0];
        builder.append("\n\tat ").append(el);
        showContactSupport(builder.toString());
    }

    private void browseFiles(AssetCallback<File> callback, Object titleKey)
    {
        // Delegates directly, so it opens the directory-only browser.
        browseDirectories(callback, titleKey);
    }

    public final void browseDirectories(AssetCallback<File> callback, Object titleKey)
    {
        Array<Predicate<File>> filters;
        (filters = new Array<>(1)).add(new Predicate<File>() {

            private Predicate<File> delegate = null;

            @Override
            public final String toString()
            {
                return CommandType.folder.toString();
            }

            private boolean accepts(File f)
            {
                return f.isDirectory();
            }

            @Override
            public final boolean test(File file)
            {
                return file.isDirectory();
            }
        });

        // The second boolean is true here, where showBrowser passes false. open is called before
        // the panel is added as a dialog, the order every browse method here uses.
        browser.open(callback, filters, null, null, true, true, false, titleKey);
        context.getUi().addDialog(browser.getPanel());
    }

    private void browseWithTitle(AssetCallback<File> callback, Object titleKey, String title)
    {
        // filters is null here, and the title string goes into the fourth argument, where the
        // other browse calls pass null.
        browser.open(callback, null, null, title, false, true, false, titleKey);
        context.getUi().addDialog(browser.getPanel());
    }

    private void openBrowser(PendingCallback pending)
    {
        // Unpacks a PendingCallback: its data becomes the browser title, and no filters are set.
        AssetCallback<File> callback = pending.getCallback();
        Object titleKey = pending.getData();
        showBrowser(callback, null, titleKey);
    }

    public final void browseFile(AssetCallback<File> callback, Object titleKey)
    {
        showBrowser(callback, null, titleKey);
    }

    private void browseFilesByExtension(
            AssetCallback<File> callback,
            String extension,
            String description)
    {
        // Null, empty or "*" means no filtering; otherwise the extension is lowercased once. For
        // example "PNG" gives "png", so "Photo.Png" passes and "photo.jpg" does not.
        final String lowerExt = (extension == null || extension.length() == 0
                || extension.equals("*")) ? null : extension.toLowerCase();

        Array<Predicate<File>> filters;
        if(lowerExt != null) {
            (filters = new Array<>(1)).add(new Predicate<File>() {

                @Override
                public final String toString()
                {
                    return description;
                }

                private boolean accepts(File f)
                {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(lowerExt);
                }

                @Override
                public final boolean test(File file)
                {
                    // Directories always pass; file names are compared in lower case against the
                    // lowered extension.
                    return file.isDirectory() || file.getName().toLowerCase().endsWith(lowerExt);
                }
            });
        }
        else {
            filters = null;
        }

        boolean hasFilter = filters != null;

        // The all-files choice is added only after an extension filter, so with no extension the
        // browser gets null filters.
        if(hasFilter) {
            filters.add(new AllFilesFilter(this));
        }

        showBrowser(callback, filters, null);
    }

    private void browseFilesFiltered(
            AssetCallback<File> callback,
            Array<Predicate<File>> filters,
            boolean allowAll)
    {
        // filters must be non-null when allowAll is true, since add is called on it.
        if(allowAll) {
            filters.add(new AllFilesFilter(this));
        }

        showBrowser(callback, filters, null);
    }

    private void showBrowser(
            AssetCallback<File> callback,
            Array<Predicate<File>> filters,
            Object title)
    {
        // No initial filter and no title string are passed; the filter list may be null.
        browser.open(callback, filters, null, null, true, false, false, title);
        context.getUi().addDialog(browser.getPanel());
    }

    public final void browseRequest(AssetCallback<File> callback, Object title, String fileType)
    {
        FileTypeFilter filter = new FileTypeFilter(fileType, title);
        // The title serves both as the filter's label argument and as the request data.
        Array filters;
        (filters = new Array()).add(filter);
        showBrowserRequest(new BrowseRequest(callback, title, filters));
    }

    public final void showBrowserRequest(BrowseRequest request)
    {
        // An explicit filter takes priority; otherwise the first list entry is used, so filters
        // must be non-empty when filter is null.
        Predicate<File> initialFilter = request.filter != null
                ? request.filter
                : (Predicate) request.filters.get(0);
        if(request.path != null) {
            // The path is set before open, so it is already in place when the browser opens.
            setBrowserPath(FileUtils.getPathString(request.path));
        }

        browser.open(request.callback,
                request.filters,
                initialFilter,
                null,
                true,
                false,
                true,
                request.data);
        context.getUi().addDialog(browser.getPanel());
    }

    public final void setBrowserPath(String path)
    {
        browser.setPath(path);
    }

    public final String getBrowserPath()
    {
        return browser.getPath();
    }

    private Hud(SceneApp context, FileBrowser browser)
    {
        super();
        this.context = context;
        this.browser = browser;
    }

    private FileBrowser getBrowser()
    {
        return browser;
    }

    /**
     * Pairs a popup type with a result callback, the two arguments showPopupWithResult takes.
     */
    public static final class ConfirmRequest
    {

        private final PopupType                       popup;

        private final AssetCallback<Boolean> callback;

        public ConfirmRequest(PopupType popup, AssetCallback<Boolean> callback)
        {
            super();
            this.popup = popup;
            this.callback = callback;
        }

        public final PopupType getPopup()
        {
            return popup;
        }

        public final AssetCallback<Boolean> getCallback()
        {
            return callback;
        }
    }

    /**
     * Bundles the arguments of an input prompt: callback, data, title and string filter.
     */
    public static final class InputRequest
    {

        private final AssetCallback<String> callback;

        private final Object           no;

        private final Object           data;

        private final String           title;

        private final Predicate<String>     filter;

        public InputRequest(
                AssetCallback<String> callback,
                Object data,
                String title,
                Predicate<String> filter)
        {
            super();
            this.callback = callback;
            this.no = null;
            this.data = data;
            this.title = title;
            this.filter = filter;
        }

        public final AssetCallback<String> getCallback()
        {
            return callback;
        }

        private Object getNone()
        {
            return null;
        }

        public final Object getData()
        {
            return data;
        }

        public final String getTitle()
        {
            return title;
        }

        public final Predicate<String> getFilter()
        {
            return filter;
        }
    }

    /**
     * Holds a file callback and its title data; openBrowser unpacks both.
     */
    public static final class PendingCallback
    {

        private final AssetCallback<File> callback;

        private final Object              data;

        private PendingCallback(AssetCallback<File> callback, Object data)
        {
            super();
            this.callback = callback;
            this.data = data;
        }

        public final AssetCallback<File> getCallback()
        {
            return callback;
        }

        public final Object getData()
        {
            return data;
        }
    }

    /**
     * Describes one browse call for showBrowserRequest; filter and path are optional and default
     * to null.
     */
    public static final class BrowseRequest
    {

        private final AssetCallback<File> callback;

        private final Object              data;

        private final Array<Predicate<File>>        filters;

        /**
         * Initial filter; when it is null, showBrowserRequest starts with filters.get(0).
         */
        private Predicate<File>                     filter = null;

        /**
         * Starting directory; when it is null, the browser's current path is left as it is.
         */
        private Path                      path = null;

        private BrowseRequest(AssetCallback<File> callback, Object data, Predicate<File> filter)
        {
            // Wraps a single filter in a one-element list; the filter field itself stays null, so
            // that entry also becomes the initial filter.
            this(callback, data, Array.of(new Predicate[] { filter }));
        }

        private BrowseRequest withPath(Path path)
        {
            // Sets the field and returns this so the call can be chained after construction.
            this.path = path;
            return this;
        }

        public BrowseRequest(
                AssetCallback<File> callback,
                Object data,
                Array<Predicate<File>> filters)
        {
            super();
            this.callback = callback;
            this.data = data;
            this.filters = filters;
        }

        private BrowseRequest(
                AssetCallback<File> callback,
                Object data,
                Array<Predicate<File>> filters,
                Predicate<File> filter,
                Path path)
        {
            super();
            this.callback = callback;
            this.data = data;
            this.filters = filters;
            this.filter = filter;
            this.path = path;
        }

        private AssetCallback<File> getCallback()
        {
            return callback;
        }

        private Object getData()
        {
            return data;
        }

        private Array<Predicate<File>> getFilters()
        {
            return filters;
        }

        private Predicate<File> getFilter()
        {
            return filter;
        }

        private Path getPath()
        {
            return path;
        }
    }

    /**
     * A panel that is also its own box listener: showContent uses getMessageType to choose the
     * buttons and calls init once the box exists.
     */
    public static abstract class MessageBoxContent extends Panel implements MessageBox.Listener
    {

        protected abstract MessageBox.MessageType getMessageType();

        protected abstract void init(MessageBox box);
    }

    /**
     * Accepts every file; its "*" label names the catch-all choice added after extension filters.
     */
    private static final class AllFilesFilter implements Predicate<File>
    {

        private Hud owner;

        AllFilesFilter(Hud hud)
        {
            super();
            this.owner = hud;
        }

        @Override
        public final String toString()
        {
            return "*";
        }

        private boolean accepts()
        {
            return true;
        }

        @Override
        public final boolean test(File file)
        {
            return true;
        }
    }
}
