/*
 * Base for actions that build a widget and add it as a dialog to the application's UI.
 */
package app;

import com.ixledex.ui.widget.Widget;

public abstract class WidgetAction<T extends ContextAware> implements Action<T> {

  @Override
  public final void run(T g) {
    Widget widget = createWidget();
    g.getApplication().getUi().addDialog(widget);
  }

  protected abstract Widget createWidget();
}
