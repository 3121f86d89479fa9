/*
 * Builds a language menu with five radio items and a translation-editor entry, and keeps it in
 * step with the host's language manager in both directions. Selecting an item sets the manager's
 * language from that item's change listener. onLangChanged, refreshed on StateChanged, selects the
 * item that matches the manager's current language. buildMenu is marked @PostInit and ends by
 * calling onLangChanged, so the first selection follows the manager rather than the default set on
 * the auto-detect item.
 */
package ixledex.tool.plugin.ui;

import app.App;
import app.Language;
import app.PostInit;
import app.RefreshOn;
import app.StateChanged;
import app.TranslationEditor;
import app.UiStrings;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;

/**
 * The language selection menu. The menu contains an item for each language, a separator and the menu item for
 * editing the translation of the selected language.
 */
class LangMenu extends Menu {
    private final App host;
    /**
     * The menu item for the "automatic detection of language".
     */
    private RadioButton autoDetectItem;
    /**
     * The "English" menu item.
     */
    private RadioButton englishItem;
    /**
     * The "French" menu item.
     */
    private RadioButton frenchItem;
    /**
     * The "German" menu item.
     */
    private RadioButton germanItem;
    /**
     * The "dev" menu item.
     */
    private RadioButton devItem;

    private Menu editTradMenu;

    @PostInit
    private void buildMenu () {
        autoDetectItem = new RadioButton();
        autoDetectItem.setAdditionalWidget(new Label());
        autoDetectItem.setCheckStyle("menuRadioButton-default");
        // Preselected so that some item is checked; the onLangChanged call at the end of this
        // method replaces it with the manager's current language.
        autoDetectItem.setSelected(true);
        // Acts only when the item becomes selected, so being deselected by the radio group sets no
        // language.
        autoDetectItem.addChangeListener((event) -> {
            if (autoDetectItem.isSelected()) {
                host.getLangManager().setLanguage(Language.auto_detect);
            }
        });

        englishItem = new RadioButton();
        englishItem.setAdditionalWidget(new Label());
        englishItem.setCheckStyle("menuRadioButton-default");

        englishItem.addChangeListener((event) -> {
            if (englishItem.isSelected()) {
                host.getLangManager().setLanguage(Language.en);
            }
        });

        frenchItem = new RadioButton();
        frenchItem.setAdditionalWidget(new Label());
        frenchItem.setCheckStyle("menuRadioButton-default");
        frenchItem.addChangeListener((event) -> {
            if (frenchItem.isSelected()) {
                host.getLangManager().setLanguage(Language.fr);
            }
        });

        germanItem = new RadioButton();
        germanItem.setAdditionalWidget(new Label());
        germanItem.setCheckStyle("menuRadioButton-default");
        germanItem.addChangeListener((event) -> {
            if (germanItem.isSelected()) {
                host.getLangManager().setLanguage(Language.de);
            }
        });

        devItem = new RadioButton();
        devItem.setAdditionalWidget(new Label());
        devItem.setCheckStyle("menuRadioButton-default");
        devItem.addChangeListener((event) -> {
            if (devItem.isSelected()) {
                host.getLangManager().setLanguage(Language.dev);
            }
        });

        editTradMenu = new Menu();
        // Opens a TranslationEditor on the manager's current translation at the moment the entry
        // is activated, running it on the host window.
        editTradMenu.addActionListener((event) -> new TranslationEditor(host.getLangManager().getTranslation()).run(host.getWindow()));
        editTradMenu.setTextObject(UiStrings.editTrad);


        setTextObject(UiStrings.lang);


        autoDetectItem.setTextObject(UiStrings.default_);

        // Language names are fixed strings written in their own language, while the menu title and
        // the auto-detect item use UiStrings.
        englishItem.setText("English");

        frenchItem.setText("Français");

        germanItem.setText("Deutsch");

        devItem.setText("Dev");


        // The group makes the five items mutually exclusive. They are added to the menu in the
        // same order, followed by a separator and the editor entry.
        RadioGroup group = new RadioGroup();
        group.add(autoDetectItem);
        group.add(englishItem);
        group.add(frenchItem);
        group.add(germanItem);
        group.add(devItem);
        add(autoDetectItem);
        add(englishItem);
        add(frenchItem);
        add(germanItem);
        add(devItem);
        addSeparator();
        add(editTradMenu);
        onLangChanged();
    }

    @RefreshOn(value = StateChanged.class)
    public void onLangChanged () {
        Language lang = host.getLangManager().getLanguage();
        // A null language leaves both the selection and the editor entry unchanged.
        if (lang == null) return;
        switch (lang) {
            case auto_detect:
                autoDetectItem.setSelected(true);
                break;
            case en:
                englishItem.setSelected(true);
                break;
            case fr:
                frenchItem.setSelected(true);
                break;
            case de:
                germanItem.setSelected(true);
                break;
            case dev:
                devItem.setSelected(true);
                break;
            default:
                break;
        }
        // The translation editor is available for every language except dev, auto-detect included.
        editTradMenu.setEnabled(lang != Language.dev);
    }

    public LangMenu (App host) {
        this.host = host;
    }
}
