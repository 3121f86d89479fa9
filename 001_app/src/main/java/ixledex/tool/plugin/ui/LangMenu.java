/*
 * Builds a language menu of five mutually exclusive radio buttons, followed by an entry that
 * exports translations. Selecting a button sets the language manager's language. onLangChanged,
 * hooked to LangChangedEvent, moves the selection to whatever language is current and enables the
 * export entry for every language except dev. buildMenu is marked @Startup and is not called by
 * the constructor; onLangChanged reads the widgets it creates, so the menu must be built before
 * that hook is used.
 */
package ixledex.tool.plugin.ui;

import app.Hook;
import app.Language;
import app.CommandType;
import app.LangChangedEvent;
import app.LanguageExportAction;
import app.SceneApp;
import app.Startup;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;

class LangMenu extends Menu
{

    private final SceneApp context;

    /**
     * Each button is created in buildMenu and stays null until it has run.
     */
    private RadioButton       autoDetectButton,
                                  englishButton,
                                  frenchButton,
                                  germanButton,
                                  devButton;

    private Menu              editTranslationsMenu;

    @Startup
    private void buildMenu()
    {
        autoDetectButton = new RadioButton();
        autoDetectButton.setAdditionalWidget(new Label());
        autoDetectButton.setCheckStyle("menuRadioButton-default");
        // Auto-detect starts selected; the onLangChanged call at the end of buildMenu replaces it
        // with the current language.
        autoDetectButton.setSelected(true);
        autoDetectButton.addChangeListener(
                e -> {
                    // The isSelected check keeps change events on an unselected button from
                    // setting a language.
                    if(autoDetectButton.isSelected()) {
                        context.getLanguageManager().setLanguage(Language.auto_detect);
                    }
                });

        englishButton = new RadioButton();
        englishButton.setAdditionalWidget(new Label());
        englishButton.setCheckStyle("menuRadioButton-default");
        englishButton.addChangeListener(
                e -> {
                    if(englishButton.isSelected()) {
                        context.getLanguageManager().setLanguage(Language.en);
                    }
                });

        frenchButton = new RadioButton();
        frenchButton.setAdditionalWidget(new Label());
        frenchButton.setCheckStyle("menuRadioButton-default");
        frenchButton.addChangeListener(
                e -> {
                    if(frenchButton.isSelected()) {
                        context.getLanguageManager().setLanguage(Language.fr);
                    }
                });

        germanButton = new RadioButton();
        germanButton.setAdditionalWidget(new Label());
        germanButton.setCheckStyle("menuRadioButton-default");
        germanButton.addChangeListener(
                e -> {
                    if(germanButton.isSelected()) {
                        context.getLanguageManager().setLanguage(Language.de);
                    }
                });

        devButton = new RadioButton();
        devButton.setAdditionalWidget(new Label());
        devButton.setCheckStyle("menuRadioButton-default");
        devButton.addChangeListener(
                e -> {
                    if(devButton.isSelected()) {
                        context.getLanguageManager().setLanguage(Language.dev);
                    }
                });

        editTranslationsMenu = new Menu();
        editTranslationsMenu.addActionListener(e -> {
            // Exports every language the manager lists and runs against the module that is active
            // at click time.
            LanguageExportAction action = new LanguageExportAction(
                    context.getLanguageManager().getLanguages());
            action.run(context.getActiveModule());
        });

        editTranslationsMenu.setTextObject(CommandType.editTrad);
        setTextObject(CommandType.lang);

        // Auto-detect gets a text object, while the four languages use fixed display names.
        autoDetectButton.setTextObject(CommandType.default_);
        englishButton.setText("English");
        frenchButton.setText("Français");
        germanButton.setText("Deutsch");
        devButton.setText("Dev");

        // The group keeps at most one of the five buttons selected at a time.
        RadioGroup group = new RadioGroup();
        group.add(autoDetectButton);
        group.add(englishButton);
        group.add(frenchButton);
        group.add(germanButton);
        group.add(devButton);

        add(autoDetectButton);
        add(englishButton);
        add(frenchButton);
        add(germanButton);
        add(devButton);

        addSeparator();
        add(editTranslationsMenu);

        // Called last, once every widget it touches exists, so the menu opens showing the current
        // language.
        onLangChanged();
    }

    @Hook(value = LangChangedEvent.class)
    public void onLangChanged()
    {
        Language lg;
        // A null language returns early, leaving the selection and the export entry as they were.
        if((lg = context.getLanguageManager().getLanguage()) == null) {
            return;
        }

        switch(lg) {
            case auto_detect:
                autoDetectButton.setSelected(true);
                break;
            case en:
                englishButton.setSelected(true);
                break;
            case fr:
                frenchButton.setSelected(true);
                break;
            case de:
                germanButton.setSelected(true);
                break;
            case dev:
                devButton.setSelected(true);
                break;
            default:
                break;
        }

        // Export is disabled only while dev is the current language.
        editTranslationsMenu.setEnabled(lg != Language.dev);
    }

    /**
     * Stores the context only; no widgets exist until buildMenu runs.
     */
    public LangMenu(SceneApp context)
    {
        super();

        this.context = context;
    }
}
