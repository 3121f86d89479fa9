/*
 * Shows a horizontal row of clickable crumbs from the root down to the current location,
 * optionally followed by a combo box listing that location's children. A Navigator supplies each
 * location's parent and label, and the callback receives whichever location the user picks. The
 * bar never moves by itself: clicks only report a location, and the display changes only when the
 * owner calls setLocation with the new location and children. setNavigator must be called before
 * any setLocation that passes a location or children.
 */
package ixledex.tool.plugin.ui.browser;

import com.ixledex.font.Anchor;
import com.ixledex.ui.layout.LinearLayout;
import com.ixledex.ui.widget.ComboBox;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Orientation;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.ScrollPane;
import com.ixledex.util.Array;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Allows navigating up a location tree with breadcrumbs and shows a ComboBox containing the current location's child elements.
 */
public final class NavigationBar<T> extends ScrollPane {
    /**
     * Pairs a location with the text shown for it. toString returns that text, so anything that
     * prints a crumb shows its label.
     */
    public static final class Crumb<T> {
        private final T location;
        private final String label;
        
        public Crumb(T location, String label) {
            this.location = location;
            this.label = label;
        }
        
        private String getLabel() {
            return label;
        }
        
        public T getLocation() {
            return location;
        }
        
        @Override
        public String toString() {
            return label;
        }
    }
    
    
    public interface Navigator<T> {
        T parentOf(T location);
        String labelOf(T location);
        
        /**
         * getParent returns null at the filesystem root, which ends the walk in crumbTrail. Labels
         * come from File.getName, the last element of the path.
         */
        static Navigator<Path> filesystemNavigator() {
            return new Navigator<Path>() {
                @Override
                public Path parentOf(Path location) {
                    return location.getParent();
                }
                
                @Override
                public String labelOf(Path location) {
                    return location.toFile().getName();
                }
            };
        }
    }
    
    
    /**
     * Holds the crumb labels and the combo box; it is cleared and refilled on every setLocation.
     */
    private final Panel contentPanel;
    private String buttonStyle = "labelWithButton-default";
    private Navigator<T> navigator;
    private T location;
    /**
     * Stored as given, not copied. It must not be null, because setLocation calls isEmpty on it.
     */
    private List<T> subLocations;
    private Consumer<T> callback;
    
    public NavigationBar() {
        contentPanel = new Panel();
        // Zero insets and a horizontal LinearLayout place the crumbs edge to edge in one row. With
        // vertical scrolling disabled, only the horizontal direction can overflow.
        contentPanel.setInsets(0, 0, 0, 0);
        contentPanel.setLayout(new LinearLayout(Orientation.horizontal));
        
        setContents(contentPanel);
        setVerticalScrollEnabled(false);
        hideHorizontalScroll();
    }
    
    public final void setLocation(T location) {
        // The empty list means no combo box is added.
        setLocation(location, Collections.emptyList());
    }
    
    /**
     * @param location the current location
     * @param subLocations children to be selectable in a combo box
     */
    public synchronized void setLocation(T location, List<T> subLocations) {
        // Because the method is synchronized on this bar, concurrent setLocation calls cannot
        // interleave clearing and refilling contentPanel.
        this.location = location;
        this.subLocations = subLocations;
        
        contentPanel.removeAll();
        
        int x = 0;
        
        // populate breadcrumbs
        for (Crumb crumb : crumbTrail()) {
            final Label button = new Label(crumb);
            button.setStyle(buttonStyle);
            
            button.addActionListener(event -> {
                // Clicking the crumb for the current location does nothing, and a null callback is
                // tolerated. The lambda reads this.location when clicked, not the value it had
                // when the label was built.
                if (callback != null && !Objects.equals(crumb.getLocation(), this.location)) {
                    callback.accept((T)crumb.getLocation());
                }
            });
            
            // Each crumb takes the next grid column with weight 1 and fills both axes. After the
            // loop, x is one past the last crumb, which is the column the combo box uses.
            button.getConstraint().setGrid(x++, 0).setWeight(1f, 1f).setFill(true, true);
            
            contentPanel.add(button);
        }
        
        // add a ComboBox for the sub locations, if any
        if (!this.subLocations.isEmpty()) {
            final ComboBox<Crumb<T>> comboBox = new ComboBox<>();
            comboBox.setElements(subLocationCrumbs());
            
            // The box starts with no element selected, so no child looks chosen until the user
            // picks one.
            comboBox.unselectElement();
            
            comboBox.addChangeListener(event -> {
                final Crumb<T> selected = comboBox.getSelectedElement();
                
                // Picking a child reports its location through the callback.
                if (selected.getLocation() != this.location) {
                    callback.accept(selected.getLocation());
                }
            });
            
            comboBox.setForcePopupWidth(false);
            
            comboBox.setContentsFillWidth(true);
            
            comboBox.setContentsVisible(false);
            
            comboBox.getConstraint().setGrid(x, 0).setAnchor(Anchor.Left);
            
            contentPanel.add(comboBox);
        }
    }
    
    private void rebuildCrumbs() {
        // Rebuilds the same row as setLocation from the stored location and subLocations, without
        // replacing either.
        contentPanel.removeAll();
        
        int x = 0;
        
        // populate breadcrumbs
        for (Crumb crumb : crumbTrail()) {
            final Label button = new Label(crumb);
            button.setStyle(buttonStyle);
            
            button.addActionListener(event -> {
                if (callback != null && !Objects.equals(crumb.getLocation(), this.location)) {
                    callback.accept((T)crumb.getLocation());
                }
            });
            
            button.getConstraint().setGrid(x++, 0).setWeight(1f, 1f).setFill(true, true);
            
            contentPanel.add(button);
        }
        
        // add a ComboBox for the sub locations, if any
        if (!this.subLocations.isEmpty()) {
            final ComboBox<Crumb<T>> comboBox = new ComboBox<>();
            comboBox.setElements(subLocationCrumbs());
            
            comboBox.unselectElement();
            
            comboBox.addChangeListener(event -> {
                final Crumb<T> selected = comboBox.getSelectedElement();
                
                if (selected.getLocation() != this.location) {
                    callback.accept(selected.getLocation());
                }
            });
            
            comboBox.setForcePopupWidth(false);
            
            comboBox.setContentsFillWidth(true);
            
            comboBox.setContentsVisible(false);
            
            comboBox.getConstraint().setGrid(x, 0).setAnchor(Anchor.Left);
            
            contentPanel.add(comboBox);
        }
    }
    
    /**
     * Walks parentOf upward from location until it returns null, then reverses the list so the
     * root comes first; for /projects/assets the crumbs are the root, projects and assets. A null
     * location gives an empty trail, and parentOf must reach null eventually or the loop never
     * ends.
     */
    private List<Crumb<T>> crumbTrail() {
        final List<Crumb<T>> trail = new Array<>();
        if (location != null) {
            T current = location;
            while (current != null) {
                trail.add(new Crumb<>(current, navigator.labelOf(current)));
                current = navigator.parentOf(current);
            }
        }
        Collections.reverse(trail);
        return trail;
    }
    
    private List<Crumb<T>> subLocationCrumbs() {
        final List<Crumb<T>> subLocationCrumbs = new Array<>();
        // Keeps the order of subLocations, so the combo box lists children as the caller supplied
        // them.
        for (T location : subLocations) {
            subLocationCrumbs.add(new Crumb<>(location, navigator.labelOf(location)));
        }
        return subLocationCrumbs;
    }
    
    public String getButtonStyle() {
        return buttonStyle;
    }
    
    public void setButtonStyle(String buttonStyle) {
        // Only labels built by later setLocation calls use the new style; crumbs already shown
        // keep the old one.
        this.buttonStyle = buttonStyle;
    }
    
    public Navigator<T> getNavigator() {
        return navigator;
    }
    
    public void setNavigator(Navigator<T> navigator) {
        // Takes effect on the next rebuild; crumbs already shown keep labels from the previous
        // navigator.
        this.navigator = navigator;
    }
    
    public T getLocation() {
        return location;
    }
    
    public List<T> getSubLocations() {
        // Returns the very list passed to setLocation, so later changes to it show here but do not
        // rebuild the combo box.
        return subLocations;
    }
    
    public void setCallback(Consumer<T> callback) {
        // May be set before or after setLocation. Both listeners read this field when they fire,
        // so picks always go to the latest callback.
        this.callback = callback;
    }
}
