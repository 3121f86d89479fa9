package ixledex.tool.plugin.ui.log;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.math.MathFunc;
import com.ixledex.ui.UI;
import com.ixledex.ui.anim.WidgetAnimator;
import com.ixledex.ui.widget.Label;

import java.util.concurrent.CopyOnWriteArrayList;

/** A widget that pushes logs through the end of the screen,
 * like push notifications. Notice that this class is only meant
 * to display logs on UI. */
public class LogPush extends Label implements WidgetAnimator<Label> {
	
	/** Duration in millis. */
	private static final int FADE_DURATION = 500, SHOW_DURATION = 3000;
	
	/** Remaining time in millis below which the next queued
	 * message replaces the one on screen. */
	private static final int RESET_THRESHOLD = 1000;
	
	private final int HIDDEN_Y = -2;
	
	private final int SHOWN_Y = 0;
	
	/** Indicates the amount of time left to be displayed.
	 * Notice that this implementation may stop before the
	 * time actually runs out. See {@link #RESET_THRESHOLD}
	 * for details. */
	private long remainingTime;
	
	{
		this.remainingTime = -1;
	}
	
	private final CopyOnWriteArrayList<String> queue;

	{
		this.queue = new CopyOnWriteArrayList<>();
	}
	
	public final void queue (String message) {
		this.queue.add(message);
	}
	
	@Override
	public final void update(Label widget, long time) {
		boolean doAdvance;
		if(this.getTextObject() == null) {
			// With nothing shown, the label stays above the screen edge and the next queued
			// message is taken straight away.
			this.setLocation(-1, this.HIDDEN_Y);
			doAdvance = true;
		} else {
			this.remainingTime -= time;
			float location, alpha;
			// The slide-in runs over the first FADE_DURATION millis, then opacity fades over the
			// last FADE_DURATION: at 3000 ms left location is 0, at 2500 ms or less it is 1, and
			// at 250 ms alpha is 0.5.
			if((location = MathFunc.clamp((SHOW_DURATION - this.remainingTime) / (float) (FADE_DURATION), 0, 1)) == 1f) {
				alpha = MathFunc.clamp(this.remainingTime / (float) (FADE_DURATION), 0, 1);
			} else {
				alpha = 1f;
			}
			this.setLocation(-1, this.SHOWN_Y + (int) (location * this.getHeightOnScreen()));
			this.setOpacity(alpha);
			
			// Below this threshold a queued message may replace the current one early; the current
			// one is cleared only once its time drops below zero.
			if(this.remainingTime >= RESET_THRESHOLD) {
				return;
			} else {
				doAdvance = this.remainingTime < 0;
			}
		}
		
		if(!this.queue.isEmpty()) {
			boolean wasVisible = this.getTextObject() != null;
			this.setTextObject(this.queue.remove(0));
			// A message that replaces a visible one skips the slide-in by starting FADE_DURATION
			// later, 2500 ms instead of 3000.
			this.remainingTime = SHOW_DURATION - (wasVisible ? FADE_DURATION : 0);
		} else {
			if(doAdvance) {
				this.setTextObject(null);
				this.remainingTime = -1;
			}
		}
	}

	private void advanceQueue(boolean autoFade) {
		if(!this.queue.isEmpty()) {
			boolean wasVisible = this.getTextObject() != null;
			this.setTextObject(this.queue.remove(0));
			this.remainingTime = SHOW_DURATION - (wasVisible ? FADE_DURATION : 0);
		} else {
			if(autoFade) {
				this.setTextObject(null);
				this.remainingTime = -1;
			}
		}
	}
	
	@Override
	protected boolean onActionPerformed(UI ui, ActionEvent event) {
		boolean consumed = super.onActionPerformed(ui, event);
		// Clicking the message ends its display time, so the next update shows the next queued
		// message or hides this one.
		this.remainingTime = 0;
		return consumed;
	}
	
	public LogPush() {
		this.setStyle("labelWithBorder-default");
		this.addAnimator(this);
	}
}
