// Stand-in for the engine's com.ixledex.ui.widget.ComboBox: a drop-down choice among elements. New elements keep
// the selected element when they hold it, else select the first one; each change of selection fires the change
// listeners (isValueAdjusting false when programmatic).
package com.ixledex.ui.widget;

import com.ixledex.math.Color4;
import com.ixledex.util.Array;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

public class ComboBox<T> extends Widget
{
    private final Array<T> elements = new Array<>();
    private int selectedIndex = -1;
    private boolean contentsFillWidth, contentsVisible = true, forcePopupWidth;
    private int numVisiblePopupElements = 10;
    private Color4 color, colorOver;

    public ComboBox()
    {
    }

    /** Null empties the combo box; the elements are taken as T unchecked. */
    public void setElements(Object[] elements)
    {
        setElements(elements == null ? null : Arrays.asList(elements));
    }

    @SuppressWarnings("unchecked")
    public void setElements(Collection<?> elements)
    {
        T selected = getSelectedElement();
        this.elements.clear();
        if (elements != null) for (Object element : elements) this.elements.add((T) element);
        int index = this.elements.indexOf(selected);
        if (index < 0 && !this.elements.isEmpty()) index = 0;
        selectedIndex = index;
        if (!Objects.equals(selected, getSelectedElement())) fireChange();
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

    /** -1 selects nothing. */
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

    /** An element that is not among the elements (or null) selects nothing. */
    /** Returns whether the element is among the elements (false for null). */
    public boolean setSelectedElement(T element)
    {
        int index = element == null ? -1 : elements.indexOf(element);
        if (index == selectedIndex) return index >= 0;
        selectedIndex = index;
        fireChange();
        return index >= 0;
    }

    public void unselectElement()
    {
        setSelectedIndex(-1);
    }

    public void setColor(Color4 color)
    {
        this.color = color;
    }

    public void setColorOver(Color4 colorOver)
    {
        this.colorOver = colorOver;
    }

    public void setContentsFillWidth(boolean contentsFillWidth)
    {
        this.contentsFillWidth = contentsFillWidth;
    }

    public void setContentsVisible(boolean contentsVisible)
    {
        this.contentsVisible = contentsVisible;
    }

    public void setForcePopupWidth(boolean forcePopupWidth)
    {
        this.forcePopupWidth = forcePopupWidth;
    }

    public void setNumVisiblePopupElements(int numVisiblePopupElements)
    {
        this.numVisiblePopupElements = numVisiblePopupElements;
    }
}
