/*
 * Shows one labelled property row whose label turns italic and offers a revert-to-default context
 * menu while the value differs from its default. A Revertable supplies the title, the default
 * check, commit and revert. Every commit or revert is wrapped in beforeChange and afterChange
 * calls on its target.
 */
package ixledex.editor.gl.level.gameobject;

import app.Translatable;

import ixledex.editor.EditorText;
import ixledex.tool.plugin.ui.widget.ChangeListener2;

import com.ixledex.font.Anchor;
import com.ixledex.io.event.ChangeListener;
import com.ixledex.ui.layout.Constraint;
import com.ixledex.ui.layout.GridLayout;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Menu;
import com.ixledex.ui.widget.MenuPopup;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.Widget;

final class RevertableField extends Panel {

    private final Label valueLabel;

    private final Revertable revertable;
    private final Widget valueWidget;

    public RevertableField(Revertable revertable, Widget valueWidget) {
        this.revertable = revertable;
        this.valueWidget = valueWidget;

        // Commits a modified value, notifying the target before and after, then refreshes the
        // label style; this class does not register the listener on the value widget itself.
        changeListener = event -> {
            if (this.revertable.isModified()) {
                this.revertable.target.beforeChange();
                this.revertable.commit();
                this.revertable.target.afterChange();
            }
            updateStyle();
        };

        Label label = new Label();
        label.setTextObject(this.revertable.getTitle());
        label.getConstraint().anchor = Anchor.Left;

        Menu menu = new Menu();
        menu.setTextObject(EditorText.revertToDefault);
        menu.addActionListener(event -> revertToDefault());

        MenuPopup menuPopup = new MenuPopup();
        menuPopup.add(menu);

        label.setMenuPopup(menuPopup);
        valueWidget.getConstraint().gridX = 1; // on 2nd column

        setInsets(0, 0, 0, 0);
        setLayout(new GridLayout());

        Constraint css = getConstraint();
        css.fillWidth = true;
        css.weightX = 1;

        add(label);
        add(valueWidget);

        valueLabel = label;

        updateStyle();
    }
    /**
     * Caches the label's menu popup on the first updateStyle call, while the label still holds it,
     * so the popup can be reattached after it was removed for a default value.
     */
    private MenuPopup popup;
    final ChangeListener changeListener;

    private void updateStyle() {

        if (popup == null) popup = valueLabel.getMenuPopup();

        boolean isDefault = revertable.isDefault();

        // Non-default values get the "defaultI" font and the revert menu; default values lose the
        // menu.
        valueLabel.setFontName(isDefault ? "default" : "defaultI");
        valueLabel.setMenuPopup(isDefault ? null : popup);
    }

    public final void revertToDefault() {

        // Reverting a value that is already default skips the target notification but still
        // refreshes the style.
        if (!revertable.isDefault()) {
            revertable.target.beforeChange();
            revertable.revert();
            revertable.target.afterChange();
        }
        updateStyle();
    }

    abstract static class Revertable {

        /**
         * Notified before and after each commit or revert that RevertableField performs.
         */
        final ChangeListener2 target;

        Revertable(ChangeListener2 target) {
            this.target = target;
        }

        public abstract Translatable getTitle();

        public abstract boolean isDefault();

        public abstract void revert();

        public abstract void commit();

        public abstract boolean isModified();
    }
}
