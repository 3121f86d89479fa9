/*
 * Builds a language menu of radio buttons whose choice is pushed to the language manager, plus an
 * item that runs ExportLanguageAction for the current locale on the current module. After build,
 * and on each LangChangedEvent, onLangChanged reads the manager's language back into the buttons.
 * This keeps the menu in step with language changes made elsewhere.
 */
package ixledex.tool.plugin.ui;

import app.AppContext;
import app.ExportLanguageAction;
import app.LangChangedEvent;
import app.Language;
import app.PostConstruct;
import app.Strings;
import app.Subscribes;

import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.RadioButton;
import com.ixledex.ui.widget.RadioGroup;

class LangMenu extends Menu {
	private final AppContext hostApp;
	private RadioButton autoDetectButton;
	private RadioButton englishButton;
	private RadioButton frenchButton;
	private RadioButton germanButton;
	private RadioButton devButton;
	private Menu editTradMenu;

	@PostConstruct
	private void build() {
		autoDetectButton = new RadioButton();
		autoDetectButton.setAdditionalWidget(new Label());
		autoDetectButton.setCheckStyle("menuRadioButton-default");
		autoDetectButton.setSelected(true);
		// The language is set only while this button is the one selected, so a listener call on
		// deselection does not set anything. The four listeners below follow the same rule.
		autoDetectButton.addChangeListener(event -> {
			if (autoDetectButton.isSelected()) {
				hostApp.getLanguageManager().setLanguage(Language.auto_detect);
			}
		});

		englishButton = new RadioButton();
		englishButton.setAdditionalWidget(new Label());
		englishButton.setCheckStyle("menuRadioButton-default");
		englishButton.addChangeListener(event -> {
			if (englishButton.isSelected()) {
				hostApp.getLanguageManager().setLanguage(Language.en);
			}
		});

		frenchButton = new RadioButton();
		frenchButton.setAdditionalWidget(new Label());
		frenchButton.setCheckStyle("menuRadioButton-default");
		frenchButton.addChangeListener(event -> {
			if (frenchButton.isSelected()) {
				hostApp.getLanguageManager().setLanguage(Language.fr);
			}
		});

		germanButton = new RadioButton();
		germanButton.setAdditionalWidget(new Label());
		germanButton.setCheckStyle("menuRadioButton-default");
		germanButton.addChangeListener(event -> {
			if (germanButton.isSelected()) {
				hostApp.getLanguageManager().setLanguage(Language.de);
			}
		});

		devButton = new RadioButton();
		devButton.setAdditionalWidget(new Label());
		devButton.setCheckStyle("menuRadioButton-default");
		devButton.addChangeListener(event -> {
			if (devButton.isSelected()) {
				hostApp.getLanguageManager().setLanguage(Language.dev);
			}
		});

		editTradMenu = new Menu();
		editTradMenu.addActionListener(event -> new ExportLanguageAction(hostApp.getLanguageManager().getLocale()).run(hostApp.getModule()));
		editTradMenu.setTextObject(Strings.editTrad);

		// The language names are fixed text in their own language. The menu title and the
		// auto-detect entry use Strings objects that follow the interface language.
		setTextObject(Strings.lang);
		autoDetectButton.setTextObject(Strings.default_);
		englishButton.setText("English");
		frenchButton.setText("Fran\u00e7ais");
		germanButton.setText("Deutsch");
		devButton.setText("Dev");

		// The group keeps one button selected, so selecting one in onLangChanged clears the
		// previous one.
		final RadioGroup group = new RadioGroup();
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
		add(editTradMenu);

		// Syncs the buttons with the language already set, since the preselected auto-detect
		// button is only a default.
		onLangChanged();
	}

	@Subscribes(eventType = LangChangedEvent.class)
	public void onLangChanged() {
		Language lang;
		// With no language yet, both the selection and the export item's enabled state stay as
		// they are.
		if ((lang = hostApp.getLanguageManager().getLanguage()) == null)
			return;

		switch (lang) {
		case auto_detect:
			autoDetectButton.setSelected(true); break;
		case en:
			englishButton.setSelected(true); break;
		case fr:
			frenchButton.setSelected(true); break;
		case de:
			germanButton.setSelected(true); break;
		case dev:
			devButton.setSelected(true); break;
		}

		// Export is disabled only for the dev language. For example, switching from fr to dev
		// greys the item out, and switching to en enables it again.
		editTradMenu.setEnabled(lang != Language.dev);
	}

	public LangMenu(AppContext hostApp) {
		this.hostApp = hostApp;
	}
}
