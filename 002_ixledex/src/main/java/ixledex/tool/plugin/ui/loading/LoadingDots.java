/*
 * Tracks a dot count that grows by one for each full second of time passed to advance while the
 * supplied condition holds, wrapping back to one after maxDots. It also caches a matching string
 * of dots. advance raises a dirty flag whenever the count changes, and toString rebuilds the
 * cached text only when that flag is set, so a label can render the object itself as its text.
 */
package ixledex.tool.plugin.ui.loading;

import java.util.Arrays;
import java.util.function.Supplier;

/** An easy way to display loading dots in a label in different contexts. */
public final class LoadingDots {
	
	private Supplier<Boolean> condition;
	
	// Settings
	private int maxDots;
	
	private int dotCount;
	private long elapsed;
	
	private String text;
	private boolean dirty;
	
	{
		this.condition = () -> {return false;};
		this.maxDots = 3;
		
		this.text = "";
		this.dirty = true;
	}
	
	/** @return {@code true} while the condition reports loading */
	public final boolean advance(long millis) {
		if(this.condition.get()) {
			if(this.elapsed == 0) {
				this.dotCount = 1;
			}
			
			// With maxDots 3 and calls of 400 ms: the first call sets the count to 1, the third
			// reaches 1200 ms, drops back to 200 and shows 2, and after 3 the count wraps to 1.
			this.elapsed += millis;
			if(this.elapsed > 1000) {
				this.elapsed -= 1000;
				this.dotCount++;
				if(this.dotCount > this.maxDots) {
					this.dotCount = 1;
				}
				this.dirty = true;
			}
			return true;
		} else {
			// Marks dirty only if dots were showing, so the next toString clears the text to an
			// empty string once and later calls reuse it.
			this.dirty = this.dotCount != 0;
			this.elapsed = 0;
			this.dotCount = 0;
			return false;
		}
	}
	
	@Override
	public final String toString() {
		if(this.dirty) {
			this.dirty = false;
			char[] chars;
			Arrays.fill(chars = new char[this.dotCount], '.');
			this.text = new String(chars);
		}
		return this.text;
	}

	private String buildText() {
		if(this.dirty) { 
			this.dirty = false;
			char[] chars;
			Arrays.fill(chars = new char[this.dotCount], '.');
			this.text = new String(chars);
		}
		return this.text;
	}
	
	public final void setCondition(Supplier<Boolean> condition) {
		this.condition = condition;
	}
	
	private void setMaxDots(int maxDots) {
		this.maxDots = maxDots;
	}
}
