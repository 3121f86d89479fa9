package ixledex.tool.ui.modeleditor;

/**
 * Joint selection
 */
public interface JointSelection {

    /**
     * Set selected
     *
     * @param jointName selected name
     */
    boolean select(String jointName);

    /**
     * Set pre-selected (hover)
     *
     * @param jointName name
     */
    boolean preSelect(String jointName);

    /**
     * Null when no joint is selected.
     */
    String getSelected();

    /**
     * Null when no joint is hovered.
     */
    String getPreSelected();

    /**
     * Check if joint is assigned
     *
     * @param jointName name
     * @return true if assigned
     */
    boolean isAssigned(String jointName);
}
