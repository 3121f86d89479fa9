package app;

/**
 * Units in UI
 */
public interface UiUnits {

    /**
     * Constants shown in the UI as they are, without translation.
     */
    String unitLabel = "unit";
    String percentSign = "%";
    String degreeSign = "°";
}
