/*
 * Shows the material graph's root node in the graph editor, with two input slots tied to the
 * MaterialGraph: slot 0 for the position modifier and slot 1 for the pixel color. init must run
 * before use. It rebuilds the slots and a parameters panel of two linked check boxes, and
 * registers the widget for language changes. Each frame, update lights a slot when the graph panel
 * reports an error for it. The title text follows the current language.
 */
package ixledex.tool.ui.matgrapheditor;

import app.AppContext;
import app.LangListener;
import app.Strings;

import ixledex.tool.ui.grapheditor.GraphIoWidget;

import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Panel;

public class GraphRootWidget extends ixledex.tool.ui.grapheditor.GraphRootWidget<GraphNode> implements LangListener {

    /**
     * May be null, in which case init adds no input slots and no check boxes.
     */
    private MaterialGraph materialGraph;

    public final void init(GraphPanel graphPanel, MaterialGraph materialGraph) {
        super.init(graphPanel);

        this.materialGraph = materialGraph;

        AppContext tool = this.graphPanel.getTool();

        connector.setListener(tool.getCursorController());

        tool.getLangManager().addLangListener(this);

        // Clearing old slots and parameter widgets first lets init run again on the same widget
        // without adding duplicates.
        removeInputs();

        paramsPanel.removeAll();

        if (this.materialGraph != null) {
            addInput(new GraphPositionModifierInNodeWidget(), Strings.positionModifier);
            addInput(new GraphColorInNodeWidget(), Strings.pixelColor);

            Panel panel = createParamsPanel();
            final CheckBox screenSpaceBox = registerCheckBox(panel, Strings.screenSpace, 0);
            final CheckBox eyeSpaceBox = registerCheckBox(panel, Strings.eyeSpaceModifier, -1);

            screenSpaceBox.setSelected(materialGraph.isScreenSpace());
            // Each toggle is wrapped in fireBeforeChange and fireAfterChange. Eye space only
            // applies outside screen space, so checking screen space greys out the eye space box
            // and unchecking it enables the box again.
            screenSpaceBox.addChangeListener(event -> {
                fireBeforeChange();
                this.materialGraph.setScreenSpace(screenSpaceBox.isSelected());
                eyeSpaceBox.setEnabled(!screenSpaceBox.isSelected());
                fireAfterChange();
            });

            eyeSpaceBox.setSelected(materialGraph.isPositionModifierInEyeSpace());
            // The listener above runs only on later changes, so the starting enabled state must be
            // set here with the same rule.
            eyeSpaceBox.setEnabled(!screenSpaceBox.isSelected());
            eyeSpaceBox.addChangeListener(event -> {
                fireBeforeChange();
                this.materialGraph.setPositionModifierInEyeSpace(eyeSpaceBox.isSelected());
                fireAfterChange();
            });

            paramsPanel.add(buildParamsPanel(panel));
        }

        // The panel is hidden when nothing was added, as happens for a null graph.
        paramsPanel.setVisible(paramsPanel.getNumWidgets() > 0);
    }

    @Override
    public final GraphNode getInput(int index) {
        // The indices match the ones passed by the two slot widget constructors below. Any other
        // index throws.
        switch (index) {
        case 0:
            return materialGraph.getPositionModifier();
        case 1:
            return materialGraph.getFragColor();
        }

        throw new IllegalArgumentException();
    }

    @Override
    public void setInput(int index, GraphNode node) {
        switch (index) {
        case 0:
            materialGraph.setPositionModifier(node);
            return;
        case 1:
            materialGraph.setFragColor(node);
            return;
        }

        throw new IllegalArgumentException();
    }

    @Override
    public void update(UI ui, long deltaTime) {
        GraphPanel graphPanel = (GraphPanel) super.graphPanel;

        // There are fewer than two slots when init saw a null graph, so this check keeps the input
        // widget lookups in range.
        if (getNumInputs() >= 2) {
            getInputWidget(0).setActive(graphPanel.isVertexModifierError());
            getInputWidget(1).setActive(graphPanel.isFragColorError());
        }

        super.update(ui, deltaTime);
    }

    class GraphPositionModifierInNodeWidget extends GraphIoWidget<GraphNode> {
        GraphPositionModifierInNodeWidget() {
            super(GraphRootWidget.this.graphPanel, 0);
        }
    }

    class GraphColorInNodeWidget extends GraphIoWidget<GraphNode> {
        GraphColorInNodeWidget() {
            super(GraphRootWidget.this.graphPanel, 1);
        }
    }

    @Override
    public void onLangChanged() {
        titleField.setText(Strings.materialGraph.getText());
    }

    /**
     * The title is set once here. Later language changes arrive through the listener registered in
     * init.
     */
    public GraphRootWidget() {
        onLangChanged();
    }
}
