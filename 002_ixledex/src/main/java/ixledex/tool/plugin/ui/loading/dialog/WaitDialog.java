package ixledex.tool.plugin.ui.loading.dialog;

import app.App;
import app.LangListener;
import app.ModelImportInfo;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;

import java.util.function.Supplier;

/** A {@link BlockingDialog} that blocks the entire interface
 * from receiving inputs. The {@link #run(Runnable)} and
 * {@link #run(Supplier)} methods can be used for the convenience of
 * displaying the dialog <b>while</b> executing a piece of code. */
public abstract class WaitDialog extends BlockingDialog implements LangListener {

	private final App host;
	private final Label titleLabel, textLabel;
	
	/** Display a temporary wait dialog while running the specified task.
	 * This method blocks until the task is done. To execute a task and
	 * return a result, use {@link #run(App, ModelImportInfo, ModelImportInfo, Supplier) this}
	 * method instead.
	 * @param titleModelImportInfo optional title for the dialog, see {@link #titleLabel} <br>
	 *    and {@link #getTitle()}.
	 * @param textModelImportInfo optional text for the dialog, see {@link #textLabel} <br>
	 *    and {@link #getText()}. */
	public static void run(App host, ModelImportInfo titleModelImportInfo, ModelImportInfo textModelImportInfo, Runnable task) {
		// A fresh dialog is built for each call, and its constructor registers it as a language
		// listener with the host.
		new GenericWaitDialog(host, titleModelImportInfo, textModelImportInfo).run(task);
	}
	
	/** Display a temporary wait dialog while running the specified task.
	 * This method blocks until the task is done. To execute a task that
	 * does not return a result, use {@link #run(App, ModelImportInfo, ModelImportInfo, Runnable) this}
	 * method instead.
	 * @param titleModelImportInfo optional title for the dialog, see {@link #titleLabel} <br>
	 *    and {@link #getTitle()}.
	 * @param textModelImportInfo optional text for the dialog, see {@link #textLabel} <br>
	 *    and {@link #getText()}. */
	public static <T> T run(App host, ModelImportInfo titleModelImportInfo, ModelImportInfo textModelImportInfo, Supplier<T> task) {
		return new GenericWaitDialog(host, titleModelImportInfo, textModelImportInfo).run(task);
	}


	public WaitDialog(App host) {
		this.host = host;
		
		this.titleLabel = new Label();
		Constraint c;
		(c = this.titleLabel.getConstraint()).weightX = 1f;
		c.anchor = Anchor.Center;
		this.titleLabel.setInsets(2, 2, 6, 2);
		
		this.textLabel = new Label();
		this.textLabel.getConstraint().weightX = 1f;
		this.add(this.titleLabel);
		this.add(this.textLabel);
		// Runs while a subclass's fields are still unset; subclasses must cope with getTitle and
		// getText being called before their own constructor body.
		this.onLangChanged();
		
		host.getLang().addListener(this);
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// Each time it is shown, the dialog is handed to the UI as a dialog again, so it covers
		// the interface.
		if(visible) this.host.getUi().addDialog(this);
	}
	
	// Called automatically.
	@Override
	public void onLangChanged() {
		// Refreshes both title and text, since either may depend on the current language.
		Object titleModelImportInfo = this.getTitle();
		this.titleLabel.setTextObject(titleModelImportInfo);
		this.titleLabel.setVisible(titleModelImportInfo != null);
		this.updateText();
		
	}
	
	/** Called internally when the title should
	 * be rebuilt. */
	private void updateTitle() {
		Object titleModelImportInfo = this.getTitle();
		this.titleLabel.setTextObject(titleModelImportInfo);
		this.titleLabel.setVisible(titleModelImportInfo != null);
	}
	
	/** Called internally when the contents should
	 * be rebuilt. */
	final void updateText() {
		Object textModelImportInfo = this.getText();
		this.textLabel.setTextObject(textModelImportInfo);
		this.textLabel.setVisible(textModelImportInfo != null);
	}
	
	/** Generate a title for this wait dialog. Use
	 * {@link #onLangChanged()} to refresh the value on it.
	 * @return a {@link ModelImportInfo}, a string
	 *         or any other object; null if no title is needed for the dialog. */
	protected abstract Object getTitle();
	
	/** Generate a text information for this wait dialog. Use
	 * {@link #updateText()} to refresh the value on it.
	 * @return a {@link ModelImportInfo}, a string
	 *         or any other object; null if no text is needed for the dialog. */
	protected abstract Object getText();
	
	/** Similar to {@link #run(App, ModelImportInfo, ModelImportInfo, Runnable)} except that this version
	 * uses the dialog from which this method was called. */
	public void run(Runnable task) { this.run(() -> {task.run(); return null;}); }
	
	/** Similar to {@link #run(App, ModelImportInfo, ModelImportInfo, Supplier)} except that this version
	 * uses the dialog from which this method was called. */
	public <T> T run(Supplier<T> task) {
		// Shown before the task and hidden in finally, so the interface is unblocked even if the
		// task throws; the task runs on the calling thread.
		this.setVisible(true);
		try {
			return task.get();
		} finally {
			this.setVisible(false);
		}
	}
	
	
	
	private static final class GenericWaitDialog extends WaitDialog {

		private ModelImportInfo titleModelImportInfo;
		private ModelImportInfo textModelImportInfo;

		@Override
		protected final String getTitle() {
			if(this.titleModelImportInfo == null) {
				return null;
			}
			return this.titleModelImportInfo.getText();
		}

		@Override
		protected final String getText() {
			if(this.textModelImportInfo == null) {
				return null;
			}
			return this.textModelImportInfo.getText();
		}

		public GenericWaitDialog(App host, ModelImportInfo titleModelImportInfo, ModelImportInfo textModelImportInfo) {
			super(host);
			this.titleModelImportInfo = titleModelImportInfo;
			this.textModelImportInfo = textModelImportInfo;
			// Called again because the call from the superclass constructor ran before these
			// fields were set and so showed neither title nor text.
			this.onLangChanged();
		}
	}
}
