/*
 * Defines a fixed set of named popups, each with a string key, a rememberable flag and a
 * PopupAsker that shows its message box. Each constructor call appends the new instance to
 * REGISTRY, so fromKey can find by key any popup created during class initialization.
 * Hud.showPopupWithResult passes a PopupType to AppSettings to decide whether to ask, calls
 * handler.ask with its own answer listener, and reads rememberable to choose between TRUE and a
 * cancel. The lambdas differ in button set and message text.
 */
package ixledex.tool.plugin.ui;

import app.Strings;
import app.Description;
import app.AppContext;

import ixledex.tool.plugin.ui.popup.AboutPanel;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.util.Array;

public final class PopupType
{

    /**
     * Declared before the constants because static fields initialize in source order and each
     * constant's constructor adds to this list; moved below them, it would still be null while
     * they are created.
     */
    private static final Array<PopupType>                        REGISTRY               = new Array<>();
    /**
     * Rememberable, and built from the current module's Description rather than a fixed message
     * string.
     */
    public static final PopupType                    ABOUT                  = new PopupType(
                                                                                    "about",
                                                                                    true,
                                                                                    (context, popupHandler) -> {
                                                                                        // Title, description and icon for the about panel
                                                                                        // come from info() on the current module config.
                                                                                        Description credits = context.getCurrentModuleConfig()
                                                                                                        .info();
                                                                                        AboutPanel panel;
                                                                                        (panel = WidgetLoader
                                                                                                        .loadWidgetByClass(context,
                                                                                                                AboutPanel.class,
                                                                                                                false))
                                                                                                                        .init(
                                                                                                                                context,
                                                                                                                                credits.title(),
                                                                                                                                credits.description(),
                                                                                                                                credits.icon());
                                                                                        // The box gets Ok buttons and a null listener; the
                                                                                        // popupHandler argument is not passed on.
                                                                                        MessageBox.show(
                                                                                                context,
                                                                                                panel,
                                                                                                MessageBox.Buttons.Ok,
                                                                                                null,
                                                                                                null);
                                                                                    });
    /**
     * Not rememberable: once the user has opted out, showPopupWithResult reports a cancel for it
     * instead of TRUE.
     */
    public static final PopupType                    ASK_FOR_TRAD           = new PopupType(
                                                                                    "askForTrad",
                                                                                    false,
                                                                                    (context, popupHandler) -> {
                                                                                        // YesNoAlwaysno buttons with the askForTrad text;
                                                                                        // answers go to the popupHandler supplied by the
                                                                                        // caller.
                                                                                        MessageBox.show(
                                                                                                context,
                                                                                                MessageBox.Buttons.YesNoAlwaysno,
                                                                                                popupHandler,
                                                                                                null,
                                                                                                Strings.askForTrad);
                                                                                    });
    /**
     * The key is "abord", so fromKey needs that exact string to find this popup.
     */
    public static final PopupType                    ABORT                  = new PopupType(
                                                                                    "abord",
                                                                                    true,
                                                                                    (context, popupHandler) -> {
                                                                                        // OkDontshowagain buttons with the actionAborded
                                                                                        // text, the same button set used by the other notice
                                                                                        // popups below.
                                                                                        MessageBox.show(
                                                                                                context,
                                                                                                MessageBox.Buttons.OkDontshowagain,
                                                                                                popupHandler,
                                                                                                null,
                                                                                                Strings.actionAborded);
                                                                                    });
    /**
     * Rememberable notice shown with OkDontshowagain and the actionNotSupported text.
     */
    private static PopupType                     NOT_SUPPORTED          = new PopupType(
                                                                                    "notSupported",
                                                                                    true,
                                                                                    (context, popupHandler) -> {
                                                                                        MessageBox.show(
                                                                                                context,
                                                                                                MessageBox.Buttons.OkDontshowagain,
                                                                                                popupHandler,
                                                                                                null,
                                                                                                Strings.actionNotSupported);
                                                                                    });
    /**
     * Rememberable notice shown with OkDontshowagain and the contactSupport text.
     */
    private static PopupType                     CONTACT_SUPPORT        = new PopupType(
                                                                                    "contactSupport",
                                                                                    true,
                                                                                    (context, popupHandler) -> {
                                                                                        MessageBox.show(
                                                                                                context,
                                                                                                MessageBox.Buttons.OkDontshowagain,
                                                                                                popupHandler,
                                                                                                null,
                                                                                                Strings.contactSupport);
                                                                                    });
    /**
     * Rememberable with YesNoAlwaysyes buttons, so a stored opt-out makes showPopupWithResult
     * report TRUE without showing the box.
     */
    public static final PopupType                    QUIT                   = new PopupType(
                                                                                    "quit",
                                                                                    true,
                                                                                    (context, popupHandler) -> {
                                                                                        MessageBox.show(
                                                                                                context,
                                                                                                MessageBox.Buttons.YesNoAlwaysyes,
                                                                                                popupHandler,
                                                                                                null,
                                                                                                Strings.quit);
                                                                                    });
    /**
     * Same buttons and flag as QUIT, with the closeWithoutSave text; a stored opt-out reports
     * TRUE.
     */
    private static PopupType                     CLOSE_WITHOUT_SAVE     = new PopupType(
                                                                                    "closeWithoutSave",
                                                                                    true,
                                                                                    (context, popupHandler) -> {
                                                                                        MessageBox.show(
                                                                                                context,
                                                                                                MessageBox.Buttons.YesNoAlwaysyes,
                                                                                                popupHandler,
                                                                                                null,
                                                                                                Strings.closeWithoutSave);
                                                                                    });
    /**
     * Same buttons and flag as QUIT, with the quitWithoutSave text.
     */
    private static PopupType                     QUIT_WITHOUT_SAVE      = new PopupType(
                                                                                    "quitWithoutSave",
                                                                                    true,
                                                                                    (context, popupHandler) -> {
                                                                                        MessageBox.show(
                                                                                                context,
                                                                                                MessageBox.Buttons.YesNoAlwaysyes,
                                                                                                popupHandler,
                                                                                                null,
                                                                                                Strings.quitWithoutSave);
                                                                                    });
    /**
     * Rememberable notice shown with OkDontshowagain and the modelEmpty text.
     */
    public static final PopupType                    EMPTY_MODEL            = new PopupType(
                                                                                    "emptyModel",
                                                                                    true,
                                                                                    (context, popupHandler) -> {
                                                                                        MessageBox.show(
                                                                                                context,
                                                                                                MessageBox.Buttons.OkDontshowagain,
                                                                                                popupHandler,
                                                                                                null,
                                                                                                Strings.modelEmpty);
                                                                                    });
    /**
     * Rememberable notice shown with OkDontshowagain and the modelNotFoundOrError text.
     */
    public static final PopupType                    MODEL_ERROR_NOT_FOUND  = new PopupType(
                                                                                    "modelErrorNotFound",
                                                                                    true,
                                                                                    (context, popupHandler) -> {
                                                                                        MessageBox.show(
                                                                                                context,
                                                                                                MessageBox.Buttons.OkDontshowagain,
                                                                                                popupHandler,
                                                                                                null,
                                                                                                Strings.modelNotFoundOrError);
                                                                                    });
    /**
     * fromKey returns the first registered instance whose key equals the argument.
     */
    public final String                              key;
    /**
     * When a popup is skipped because of an opt-out, or the opt-out answer is chosen, true makes
     * the caller's result TRUE and false makes it a cancel.
     */
    public final boolean                             rememberable;
    /**
     * Shows the popup; it receives the context and the listener that turns answers into results.
     */
    public final PopupAsker        handler;

    /**
     * Scans REGISTRY in creation order, so fromKey("quit") returns QUIT; an unknown or null key
     * matches nothing and throws IllegalArgumentException carrying the key.
     */
    public static PopupType fromKey(String key)
    {
        for(PopupType t : REGISTRY) {
            if(t.key.equals(key)) {
                return t;
            }
        }

        throw new IllegalArgumentException(key);
    }

    /**
     * Private, so only the constants declared above exist.
     */
    private PopupType(String key, boolean rememberable, PopupAsker handler)
    {
        super();

        this.key = key;
        this.rememberable = rememberable;
        this.handler = handler;

        // Registration happens inside the constructor, so a constant can be found by fromKey as
        // soon as it has been created.
        REGISTRY.add(this);
    }

    /**
     * A single-method interface, which lets each constant supply its box as a lambda.
     */
    public interface PopupAsker
    {

        /**
         * Shows the popup and reports the answer through listener; Hud passes a listener that maps
         * each answer to a Boolean result or a cancel.
         */
        void ask(AppContext context, MessageBox.Callback listener);
    }
}
