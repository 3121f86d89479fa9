/*
 * Defines named popups, each with a string key, a flag saying whether an "always" answer counts as
 * a positive choice, and a Presenter that shows the dialog. Each instance adds itself to a static
 * registry when built, so fromKey can look it up by key. Hud.showPopup checks the preferences for
 * a type, reads its flag and calls its presenter with a listener that turns the pressed button
 * into an answer.
 */
package ixledex.tool.plugin.ui;

import app.App;
import app.AppInfo;
import app.UiStrings;

import ixledex.tool.plugin.ui.popup.AboutPanel;
import ixledex.tool.plugin.ui.popup.MessageBox;

import com.ixledex.util.Array;

public final class PopupType {
    public static PopupType fromKey (String key) {
        // Searches the registered types one by one and throws IllegalArgumentException carrying
        // the key when none matches. Matching uses the key string, so the abort type is found as
        // "abord".
        for (PopupType type : registry) {
            if (type.key.equals(key)) return type;
        }
        throw new IllegalArgumentException(key);
    }

    public PopupType (String key, boolean remembersChoice, Presenter presenter) {
        this.key = key;
        this.remembersChoice = remembersChoice;
        this.presenter = presenter;
        // Registration happens in the constructor, so registry must be set up before any constant
        // below is built. Static fields initialise in textual order, which is why registry is
        // declared ahead of the constants.
        registry.add(this);
    }

    public interface Presenter {
        void ask(App editor, MessageBox.ChoiceListener listener);
    }

    private final static Array<PopupType> registry = new Array();

    public final static PopupType
            about = new PopupType("about", true, (editor, listener) -> {
        // This presenter ignores the listener and passes null to MessageBox.show, so the about box
        // reports no choice back to showPopup's callback.
        AppInfo appConstants = editor.getEnvironment().getAppInfo();
        AboutPanel panel = WidgetLoader.loadWidget(editor, AboutPanel.class, false);
        panel.init(editor, appConstants.getName(), appConstants.getVersion(), appConstants.getDetails());
        MessageBox.show(editor, panel, MessageBox.ButtonSet.Ok, null, null);
    }),

            askForTrad = new PopupType("askForTrad", false, (editor, listener) -> MessageBox.show(editor, MessageBox.ButtonSet.YesNoAlwaysno, listener, null, UiStrings.askForTrad)),

            abort = new PopupType("abord", true, (editor, listener) -> {
        MessageBox.show(editor, MessageBox.ButtonSet.OkDontshowagain, listener, null, UiStrings.actionAborded);
    }),

            notSupported = new PopupType("notSupported", true, (editor, listener) -> {
        MessageBox.show(editor, MessageBox.ButtonSet.OkDontshowagain, listener, null, UiStrings.actionNotSupported);
    });

    private static PopupType
            contactSupport = new PopupType("contactSupport", true, (editor, listener) -> {
        MessageBox.show(editor, MessageBox.ButtonSet.OkDontshowagain, listener, null, UiStrings.contactSupport);
    });

    public final static PopupType
            quit = new PopupType("quit", true, (editor, listener) -> {
        MessageBox.show(editor, MessageBox.ButtonSet.YesNoAlwaysyes, listener, null, UiStrings.quit);
    });

    private static PopupType
            closeWithoutSave = new PopupType("closeWithoutSave", true, (editor, listener) -> {
        MessageBox.show(editor, MessageBox.ButtonSet.YesNoAlwaysyes, listener, null, UiStrings.closeWithoutSave);
    }),

            quitWithoutSave = new PopupType("quitWithoutSave", true, (editor, listener) -> {
        MessageBox.show(editor, MessageBox.ButtonSet.YesNoAlwaysyes, listener, null, UiStrings.quitWithoutSave);
    });

    public final static PopupType
            emptyModel = new PopupType("emptyModel", true, (editor, listener) -> {
        MessageBox.show(editor, MessageBox.ButtonSet.OkDontshowagain, listener, null, UiStrings.modelEmpty);
    }),

            modelErrorNotFound = new PopupType("modelErrorNotFound", true, (editor, listener) -> {
        MessageBox.show(editor, MessageBox.ButtonSet.OkDontshowagain, listener, null, UiStrings.modelNotFoundOrError);
    });

    /**
     * key (identifier) for remembering user's choice for any confirmation popup
     */
    public final String key;

    /**
     * <code>true</code> if it remembers user's response along with a "always" button.
     */
    public final boolean remembersChoice;

    /**
     * Called by Hud.showPopup with the listener that maps the pressed button to the popup's
     * answer.
     */
    public final Presenter presenter;
}
