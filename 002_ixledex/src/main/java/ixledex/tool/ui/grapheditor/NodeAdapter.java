package ixledex.tool.ui.grapheditor;

/**
 * What the graph editor reads and edits on one node of a business graph: its name, its output
 * name, its input slots and the node connected to each slot. Subclasses wrap one kind of node.
 */
public abstract class NodeAdapter<T> {
    /**
     * The wrapped node, read and written directly by subclasses.
     */
    protected final T node;

    protected NodeAdapter(T node) {
        this.node = node;
    }

    protected abstract String getName();

    protected abstract void setName(String name);

    protected abstract int getInputCount();

    /** May be null, for an unnamed input. */
    protected abstract String getInputName(int index);

    /** May be null, for an unnamed output. */
    protected abstract String getOutputName();

    /** Disconnects input slot index. */
    protected abstract void clearInput(int index);

    /** One child slot per input. */
    protected int getChildCount() {
        // Child i and input i are the same slot, so getChild(i) is the node on input i.
        return getInputCount();
    }

    /** The node connected to input slot index, or null. */
    protected abstract T getChild(int index);
}
