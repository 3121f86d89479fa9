/*
 * A panel that shows a message label followed by a row of clickable choice labels on a grid, and
 * tells registered QuestionListeners which choice was clicked. setNumChoices rebuilds the choice
 * labels; setChoice, getChoice and setColorOver then address them by zero-based index, which must
 * be below the current count.
 */
package ixledex.tool.ui.widget;

import com.ixledex.io.log.Log;
import com.ixledex.math.Color4;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.util.Array;

public class Choice extends Panel {

	private final Label messageLabel;
	/**
	 * Replaced as a whole by setNumChoices; its length is the current number of choices.
	 */
	private Label[] choiceLabels;
	
	private final Array<QuestionListener> questionListeners = new Array<>();
	
	public Choice() {
		messageLabel = new Label();
		messageLabel.setAutoPack(true);
		messageLabel.getConstraint().setGrid(0, 0);
		
		add(messageLabel);
		
		// Creates an empty array, so setColor can loop over choiceLabels before any choices exist.
		setNumChoices(0);
		setAutoPack(true);
		setLayout(new GridLayout());
	}
	
	public void setNumChoices(int numLabels) {
		// The old labels are removed before the new array is built, so texts and over-colours set
		// on them are lost.
		if (choiceLabels != null) {
			for (Label l : choiceLabels) {
				remove(l);
			}
		}
		
		choiceLabels = new Label[numLabels];
		
		for (int i = 0; i < numLabels; i++) {
			
			// A separate final copy is captured by each lambda, so every label reports its own
			// index.
			final int choiceIndex = i;
			
			Label label = new Label();
			label.setStyle("labelWithButton-default");
			label.setAutoPack(true);
			
			Constraint c = label.getConstraint();
			// The first grid coordinate is i+1 because the message label holds (0, 0); the third
			// choice (i = 2) gets (3, 0).
			c.setGrid(i+1, 0);
			c.fillWidth = true;
			c.fillHeight = true;
			
			label.addActionListener(e -> {
				int index = choiceIndex;
				for (QuestionListener l : questionListeners) {
					// Each listener gets its own try, so an exception is logged and the remaining
					// listeners still run.
					try {
						l.onValidate(index);
					} catch (Throwable t) {
						Log.printStack(t);
					}
				}
			});
			
			choiceLabels[i] = label;
			add(label);
		}
	}
	
	public final void setMessage(Object message) {
		messageLabel.setTextObject(message);
	}
	
	public final String getMessage() {
		return messageLabel.getText();
	}
	
	public void setChoice(int index, Object choice) {
		choiceLabels[index].setTextObject(choice);
	}
	
	public final String getChoice(int index) {
		return choiceLabels[index].getText();
	}
	
	public void setColorOver(int index, Color4 c) {
		choiceLabels[index].setColorOver(c);
	}
	
	public void setColor(Color4 color) {
		messageLabel.setColor(color);
		for (Label l : choiceLabels)
			l.setColor(color);
	}
	
	public boolean addQuestionListener(QuestionListener l) {
		return questionListeners.add(l);
	}
	
	public boolean removeQuestionListener(QuestionListener l) {
		return questionListeners.remove(l);
	}
	
	private void fireValidate(int index) {
		for (QuestionListener l : questionListeners) {
			try {
				l.onValidate(index);
			} catch (Throwable t) {
				Log.printStack(t);
			}
		}
	}
	
	/**
	 * Receives the zero-based index of the clicked choice label.
	 */
	public static interface QuestionListener {
		
		public void onValidate(int choice);
	}
}
