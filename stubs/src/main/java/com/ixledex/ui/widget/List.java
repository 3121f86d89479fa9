// Stand-in for the engine's com.ixledex.ui.widget.List: a list of elements with at most one selected (none at
// first). A change of selection fires the change listeners; a double click (performAction) the action listeners.
package com.ixledex.ui.widget;

import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.Collection;

public class List<T> extends Widget
{
    private final Array<T> elements = new Array<>();
    private int selectedIndex = -1, numElementsPerRow = 1;
    private Widget elementWidget;
    private final java.util.BitSet disabled = new java.util.BitSet();

    public List()
    {
    }

    /** Null empties the list; the elements are taken as T unchecked. */
    public void setElements(Object[] elements)
    {
        setElements(elements == null ? null : Arrays.asList(elements));
    }

    @SuppressWarnings("unchecked")
    public void setElements(Collection<?> elements)
    {
        T selected = getSelectedElement();
        this.elements.clear();
        disabled.clear();
        if (elements != null) for (Object element : elements) this.elements.add((T) element);
        selectedIndex = this.elements.indexOf(selected);
        if (selected != null && selectedIndex < 0) fireChange();
    }

    /** Greys out one element (by index); the flags are cleared with each new set of elements. */
    public void setElementEnabled(int index, boolean enabled)
    {
        disabled.set(index, !enabled);
    }

    public Array<T> getElements()
    {
        return new Array<>(elements);
    }

    public int getNumElements()
    {
        return elements.size();
    }

    public T getElement(int index)
    {
        return elements.get(index);
    }

    public int getSelectedIndex()
    {
        return selectedIndex;
    }

    public void setSelectedIndex(int index)
    {
        if (index < -1 || index >= elements.size()) throw new IndexOutOfBoundsException(index);
        if (index == selectedIndex) return;
        selectedIndex = index;
        fireChange();
    }

    public T getSelectedElement()
    {
        return selectedIndex < 0 ? null : elements.get(selectedIndex);
    }

    public void setSelectedElement(T element)
    {
        int index = element == null ? -1 : elements.indexOf(element);
        if (index == selectedIndex) return;
        selectedIndex = index;
        fireChange();
    }

    /** The widget drawn for each element (a renderer, e.g. a Label subclass); none is drawn in the stand-in. */
    public void setElementWidget(Widget elementWidget)
    {
        this.elementWidget = elementWidget;
    }

    public Widget getElementWidget()
    {
        return elementWidget;
    }

    /** Scrolls the element into view (nothing to scroll in the stand-in). */
    public void ensureVisible(T element)
    {
    }

    public int getNumElementsPerRow()
    {
        return numElementsPerRow;
    }

    public void setNumElementsPerRow(int numElementsPerRow)
    {
        this.numElementsPerRow = numElementsPerRow;
    }
}
