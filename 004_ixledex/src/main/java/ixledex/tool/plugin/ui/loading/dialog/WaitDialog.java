/*
 * Shows a blocking dialog with an optional title and message while a task runs on the calling
 * thread, and hides it again when the task ends or throws. Subclasses supply the title and text
 * through getTitle and getText, and each label is hidden whenever its value is null. The dialog
 * listens for language changes and re-reads both values then. The static run helpers wrap plain
 * Translatable values in a private subclass.
 */
package ixledex.tool.plugin.ui.loading.dialog;

import app.AppContext;
import app.LangListener;
import app.Translatable;

import com.ixledex.font.Anchor;
import com.ixledex.ui.widget.Label;

import java.util.function.Supplier;

public abstract class WaitDialog extends BlockingDialog implements LangListener {
	private final AppContext app;
	private final Label titleLabel;
	private final Label textLabel;

	// Convenient helpers
	// ------------------------------------------------------------------------------------------------------------------------------
	public static void run (AppContext app, Translatable title, Translatable text, Runnable runnable) {
		new GenericWaitDialog(app, title, text).run(runnable);
	}

	public static <T> T run (AppContext app, Translatable title, Translatable text, Supplier<T> supplier) {
		return new GenericWaitDialog(app, title, text).run(supplier);
	}

	// Dialog life-cycle
	// ------------------------------------------------------------------------------------------------------------------------------
	public WaitDialog (AppContext app) {
		this.app = app;
		titleLabel = new Label();
		titleLabel.getConstraint().weightX = 1;
		titleLabel.getConstraint().anchor = Anchor.Center;
		titleLabel.setInsets(2, 2, 6, 2);
		textLabel = new Label();
		textLabel.getConstraint().weightX = 1;
		add(titleLabel);
		add(textLabel);
		// This calls the abstract getters before any subclass constructor has run, so subclasses
		// must cope with unset fields here and refresh again once their fields are set.
		onLangChanged();
		app.getLang().addListener(this);
	}

	@Override
	public void setVisible (boolean visible) {
		super.setVisible(visible);
		if (visible) app.getUi().addDialog(this);
	}

	// Events
	// ------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onLangChanged () {
		Object title = getTitle();
		titleLabel.setTextObject(title);
		titleLabel.setVisible(title != null);
		updateText();
	}

	private void updateTitle () {
		Object title = getTitle();
		titleLabel.setTextObject(title);
		titleLabel.setVisible(title != null);
	}

	/**
	 * Package-private so that WaitDialogDiscard can refresh the text every frame without touching
	 * the title.
	 */
	final void updateText () {
		Object text = getText();
		textLabel.setTextObject(text);
		textLabel.setVisible(text != null);
	}

	protected abstract Object getTitle ();

	protected abstract Object getText ();

	// Running
	// ------------------------------------------------------------------------------------------------------------------------------
	public void run (Runnable runnable) {
		run(() -> {
			runnable.run();
			return null;
		});
	}

	/**
	 * The supplier runs synchronously, and the finally block hides the dialog even when the
	 * supplier throws; the exception still propagates to the caller.
	 */
	public <T> T run (Supplier<T> supplier) {
		setVisible(true);
		try {
			return supplier.get();
		} finally {
			setVisible(false);
		}
	}

	// Implementations
	// ------------------------------------------------------------------------------------------------------------------------------
	private static final class GenericWaitDialog extends WaitDialog {
		private Translatable title;
		private Translatable text;

		@Override
		protected final String getTitle () {
			return title == null ? null : title.getText();
		}

		@Override
		protected final String getText () {
			return text == null ? null : text.getText();
		}

		public GenericWaitDialog (AppContext app, Translatable title, Translatable text) {
			super(app);
			this.title = title;
			this.text = text;
			// Repeats the refresh done in the super constructor, which saw title and text still
			// null and so hid both labels.
			onLangChanged();
		}
	}
}
