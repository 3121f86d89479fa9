/*
 * Builds a string of 1 to maxDots dots that grows by one dot each time more than a second of
 * caller-reported time builds up while the condition supplier returns true, and empties when it
 * returns false. update is meant to be called every frame with the elapsed milliseconds, and
 * getText rebuilds the string only after a step has marked it stale.
 */
package ixledex.tool.plugin.ui.loading;

import java.util.Arrays;
import java.util.function.Supplier;

// Animated "..." text: one more dot per second while the condition holds
public final class LoadingDots {
	private Supplier<Boolean> condition = () -> Boolean.FALSE;
	private int maxDots = 3;

	private int dots;
	private long elapsedMillis;
	private String text = "";
	private boolean textStale = true;

	public final boolean update (long millis) {
		if (condition.get()) {
			if (elapsedMillis == 0) dots = 1;
			elapsedMillis += millis;
			// Strictly more than 1000 ms is needed: two calls of 600 give 1200, which leaves 200
			// and advances to 2 dots.
			if (elapsedMillis > 1000) {
				elapsedMillis -= 1000;
				dots += 1;
				if (dots > maxDots) dots = 1;
				textStale = true;
			}
			return true;
		} else {
			textStale = dots != 0;
			elapsedMillis = 0;
			dots = 0;
			return false;
		}
	}

	@Override
	public final String toString () {
		return getText();
	}

	public final String getText() {
		if (textStale) {
			textStale = false;
			char[] chars;
			Arrays.fill(chars = new char[dots], '.');
			text = new String(chars);
		}
		return text;
	}

	public final void setCondition(Supplier<Boolean> condition) {
		this.condition = condition;
	}

	private void setMaxDots(int maxDots) {
		this.maxDots = maxDots;
	}
}
