/*
 * Draws a spline from the centre of one port widget to the centre of another. Both end points and
 * the colour are recomputed on every update, so the line follows the ports as they move. It is red
 * while both ends are active and white otherwise.
 */
package ixledex.tool.ui.grapheditor;

import ixledex.tool.ui.widget.SplineWidget;

import com.ixledex.math.Color4;
import com.ixledex.ui.UI;

class GraphConnectWidget<T> extends SplineWidget {
    private final GraphIoWidget<T> fromWidget;
    private final GraphIoWidget<T> toWidget;

    public GraphConnectWidget(GraphIoWidget<T> fromWidget, GraphIoWidget<T> toWidget) {
        this.fromWidget = fromWidget;
        this.toWidget = toWidget;
        setTangent1(1, 0);
        setTangent2(1, 0);
    }
    
    @Override
    public void update(UI ui, long time) {
        super.update(ui, time);
        boolean active = fromWidget.isActive() && toWidget.isActive();
        setColor(active ? Color4.RED : Color4.WHITE);
        int x1 = fromWidget.getLocationXOnScreen() + fromWidget.getWidthOnScreen() / 2;
        int y1 = fromWidget.getLocationYOnScreen() + fromWidget.getHeightOnScreen() / 2;
        int x2 = toWidget.getLocationXOnScreen() + toWidget.getWidthOnScreen() / 2;
        int y2 = toWidget.getLocationYOnScreen() + toWidget.getHeightOnScreen() / 2;
        setPoint1(x1, y1);
        setPoint2(x2, y2);
    }
}
