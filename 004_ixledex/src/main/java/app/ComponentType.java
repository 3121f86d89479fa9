package app;

/**
 * The class name of a script, as a component field holds it; the editor edits it as text.
 */
public final class ComponentType {
    public String value;

    public ComponentType() {
    }

    public ComponentType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns the raw value, so an empty ComponentType prints as null.
        return value;
    }
}
