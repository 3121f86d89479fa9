package ixledex.tool.ui.modeleditor;

import com.ixledex.ui.UI;

/**
 * Filter user inputs
 */
public interface CameraInputFilter {

    /**
     * If true the event will get processed.
     * @param ui ui
     * @return true to allow input
     */
    boolean isCameraInputActive(UI ui);
}
