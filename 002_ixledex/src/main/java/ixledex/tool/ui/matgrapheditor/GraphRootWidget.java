/*
 * Root widget of the material graph editor. It shows the graph's two outputs as input slots:
 * position modifier at index 0 and pixel colour at index 1. It also offers checkboxes for the
 * screen-space and eye-space flags. init must run before the slots exist. getInput, setInput and
 * the two inner widgets all share the same 0/1 indices, and update highlights a slot whenever the
 * panel reports an error for it.
 */
package ixledex.tool.ui.matgrapheditor;

import app.App;
import app.LangListener;
import app.UiStrings;

import ixledex.tool.ui.grapheditor.GraphIoWidget;

import com.ixledex.io.event.ChangeEvent;
import com.ixledex.material.graph.GraphNode;
import com.ixledex.material.graph.MaterialGraph;
import com.ixledex.ui.UI;
import com.ixledex.ui.widget.CheckBox;
import com.ixledex.ui.widget.Panel;

public class GraphRootWidget extends ixledex.tool.ui.grapheditor.GraphRootWidget<GraphNode> implements LangListener{

    /**
     * May be null after init, in which case no slots or parameters are built.
     */
    private MaterialGraph graph;

    public final void init(GraphPanel editor, MaterialGraph graph) {
        super.init(editor);
        this.graph = graph;

        App app = panel.getTool();
        header.setSkin(app.getSkin());
        app.getLang().addListener(this);

        // remove inputs
        removeInputs();
        paramsContainer.removeAll();

        if (this.graph != null) {
            // add inputs
            addInput(new GraphPositionModifierInNodeWidget(), UiStrings.positionModifier);
            addInput(new GraphColorInNodeWidget(), UiStrings.pixelColor);

            // panel
            Panel p = createParamsPanel();
            CheckBox checkScreenSpace = registerCheckBox( p, UiStrings.screenSpace, 0 );
            CheckBox checkEyeSpace = registerCheckBox( p, UiStrings.eyeSpaceModifier, -1 );

            // Eye space only applies while screen space is off, so toggling screen space enables
            // or disables the eye-space box. Each edit is bracketed by fireBeforeChange and
            // fireAfterChange.
            checkScreenSpace.setSelected( this.graph.isScreenSpace() );
            checkScreenSpace.addChangeListener((ChangeEvent event) -> {
                fireBeforeChange();
                this.graph.setScreenSpace(checkScreenSpace.isSelected());
                checkEyeSpace.setEnabled(!checkScreenSpace.isSelected());
                fireAfterChange();
            });

            checkEyeSpace.setSelected(this.graph.isPositionModifierInEyeSpace());
            checkEyeSpace.setEnabled(!checkScreenSpace.isSelected());
            checkEyeSpace.addChangeListener((ChangeEvent event) -> {
                fireBeforeChange();
                this.graph.setPositionModifierInEyeSpace(checkEyeSpace.isSelected());
                fireAfterChange();
            });

            paramsContainer.add(buildParamsPanel(p));
        }

        // With a null graph nothing was added, so the parameters area is hidden.
        paramsContainer.setVisible(paramsContainer.getNumWidgets() > 0);
    }

    @Override
    public final GraphNode getInput(int index) {
        switch (index) {
            case 0:
                return graph.getPositionModifier();
            case 1:
                return graph.getFragColor();
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void setInput(int index, GraphNode input) {
        switch (index) {
            case 0:
                graph.setPositionModifier(input);
                break;
            case 1:
                graph.setFragColor(input);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    @Override
    public void update(UI ui, long diff) {
        GraphPanel gp = (GraphPanel) panel;
        // Skips highlighting until init has added both slots, which only happens with a non-null
        // graph.
        if (getNumInputs() >= 2) {
            getInputWidget(0).setActive(gp.isVertexModifierError());
            getInputWidget(1).setActive(gp.isFragColorError());
        }
        super.update(ui, diff);
    }

    class GraphPositionModifierInNodeWidget extends GraphIoWidget<GraphNode> {
        private GraphRootWidget owner;

        GraphPositionModifierInNodeWidget() {
            // Index 0 matches the position-modifier case in getInput and setInput.
            super(GraphRootWidget.this.panel, 0);
            owner = (GraphRootWidget)GraphRootWidget.this;
        }


    }

    class GraphColorInNodeWidget extends GraphIoWidget<GraphNode>{
        private GraphRootWidget owner;

        GraphColorInNodeWidget() {
            // Index 1 matches the fragment-colour case in getInput and setInput.
            super(GraphRootWidget.this.panel, 1);
            owner = (GraphRootWidget)GraphRootWidget.this;
        }

    }

    @Override
    public void onLangChanged() {
        titleLabel.setText(UiStrings.materialGraph.get());
    }

    /**
     * Sets the title once at construction. Later language changes arrive through the listener
     * registered in init.
     */
    public GraphRootWidget() {
        onLangChanged();
    }

}
