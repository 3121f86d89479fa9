/*
 * Adds a right-aligned cancel control to the wait dialog, wired to a CancelPolicy, and picks the
 * message from two abstract variants depending on whether the policy currently allows cancelling.
 * Cancellability can change while the task runs, so each frame re-reads it to enable the control
 * and refresh the text.
 */
package ixledex.tool.plugin.ui.loading.dialog;

import app.AppContext;
import app.CancelPolicy;
import app.Strings;

import com.ixledex.font.Anchor;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;

public abstract class WaitDialogDiscard extends WaitDialog {
	private final CancelPolicy cancelPolicy;
	private final Label cancelLabel;

	public WaitDialogDiscard (AppContext app, CancelPolicy cancelPolicy) {
		super(app);
		this.cancelPolicy = cancelPolicy;
		cancelLabel = new Label();
		cancelLabel.setStyle("labelWithButton-default");
		cancelLabel.getConstraint().weightX = 1;
		cancelLabel.getConstraint().anchor = Anchor.Right;
		cancelLabel.setInsets(2, 2, 6, 2);
		cancelLabel.setTextObject(Strings.cancel);
		cancelLabel.addActionListener(event -> this.cancelPolicy.cancel());
		add(cancelLabel);
		// Second refresh, now that cancelPolicy is set, so the title and text labels get their
		// first real values.
		onLangChanged();
	}

	// Dialog life-cycle
	// ------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void update (UI ui, long delta) {
		// Hidden dialogs skip both this refresh and the base update.
		if (!isVisibleHerited()) return;
		cancelLabel.setEnabled(cancelPolicy.isCancellable());
		updateText();
		super.update(ui, delta);
	}

	// Events
	// ------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected final Object getText () {
		return cancelPolicy.isCancellable() ? getTextCancellable() : getTextNotCancellable();
	}

	protected abstract Object getTextCancellable ();

	protected abstract Object getTextNotCancellable ();

	@Override
	public void onLangChanged () {
		// Called from the super constructor before the policy is set
		if (cancelPolicy == null) return;
		super.onLangChanged();
	}
}
