/*
 * A template for actions that build a widget from the owner and add it as a dialog to the
 * application UI.
 */
package app;

import com.ixledex.ui.widget.Widget;

public abstract class WidgetDialogAction<T extends ContextAware> implements Action<T> {
  protected abstract Widget buildWidget(T owned);

  @Override
  public final void run(T owned) {
    Widget widget = buildWidget(owned);
    owned.getApplication().getUi().addDialog(widget);
  }
}
