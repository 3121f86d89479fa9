package ixledex.tool.plugin.ui.loading.dialog;

import app.App;
import app.Cancellation;
import app.UiStrings;

import com.ixledex.font.Anchor;
import com.ixledex.ui.UI;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.widget.Label;

/** Allows to set whether or not the main loading/waiting operation
* can be cancelled or not. */
public abstract class WaitDialogDiscard extends WaitDialog {
	
	private final Cancellation cancellation;
	private final Label cancelButton;

	public WaitDialogDiscard(App host, Cancellation cancellation) {
		super(host);
		this.cancellation = cancellation;
		
		this.cancelButton = new Label();
		this.cancelButton.setStyle("labelWithButton-default");
		Constraint c;
		(c = this.cancelButton.getConstraint()).weightX = 1f;
		c.anchor = Anchor.Right;
		this.cancelButton.setInsets(2, 2, 6, 2);
		this.cancelButton.setTextObject(UiStrings.cancel);
		// The button only asks the cancellation to cancel; the running task has to check it.
		this.cancelButton.addActionListener(event -> {
			this.cancellation.cancel();
		});
		
		this.add(this.cancelButton);
		this.onLangChanged();
	}
	
	@Override
	public void update(UI ui, long time) {
		if(!this.isVisibleHerited()) {
			return;
		}
		
		// Cancellability may change while the task runs, so the button state and text are
		// refreshed every frame while visible.
		this.cancelButton.setEnabled(this.cancellation.isCancellable());
		this.updateText();
		super.update(ui, time);
	}
	
	@Override
	protected final Object getText() {
		if(this.cancellation.isCancellable()) {
			return this.getTextCancellable();
		} else {
			return this.getTextNotCancellable();
		}
	}

	/** Called when the text should be updated because this
	 * dialog displays a cancellable operation. */
	protected abstract Object getTextCancellable();
	
	/** Called when the text should be updated because this
	 * dialog does not display a cancellable operation. */
	protected abstract Object getTextNotCancellable();
	
	
	// Called automatically; skipped while the super constructor runs.
	@Override
	public void onLangChanged() {
		// The superclass constructor calls this before cancellation is assigned, and getText would
		// dereference it.
		if(this.cancellation == null) {
			return;
		}
		super.onLangChanged();
	}

}
