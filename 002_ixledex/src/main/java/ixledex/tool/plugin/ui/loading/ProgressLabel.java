/*
 * Label that uses a LoadingDots object as its text object and passes each frame's time to it
 * before the base update. Both steps are skipped while isVisibleHerited is false. setIsLoading
 * supplies the loading condition.
 */
package ixledex.tool.plugin.ui.loading;

import com.ixledex.ui.UI;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.bind.BindAutoInit;

import java.util.function.Supplier;

public class ProgressLabel extends Label {
	
	private LoadingDots dots = new LoadingDots();
	
	@BindAutoInit
	public final void widgetAutoInit () {
		this.setTextObject(this.dots);
	}
	
	@Override
	public void update(UI ui, long time) {
		if(!this.isVisibleHerited()) {
			return;
		}
		
		this.dots.update(time);
		
		super.update(ui, time);
	}

	public void setIsLoading(Supplier<Boolean> condition) {
		this.dots.setCondition(condition);
	}
}
