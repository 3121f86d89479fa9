/*
 * Provides one row of an animation picker: clicking the label opens the HUD file browser, filtered
 * to the current model format's animation extension, and the chosen file becomes a Stream whose
 * path is shown in a read-only field. Cancelling the browser clears the row. The label text
 * follows language changes, and isValid reports whether a file is held.
 */
package ixledex.tool.ui.importer;

import app.LangListener;
import app.Strings;
import app.ValidCallback;

import com.ixledex.io.Stream;
import com.ixledex.ui.widget.Label;
import com.ixledex.ui.widget.Panel;
import com.ixledex.ui.widget.TextField;
import com.ixledex.util.Array;

import java.io.File;

class AnimationWidget extends Panel implements LangListener {

  final Label openLabel;
  final TextField pathField;
  final ModelReaderSettingsPanel settingsPanel;
  public final int index;
  /**
   * Null until a file is chosen; cancel and reset set it back to null.
   */
  Stream stream = null;

  AnimationWidget(ModelReaderSettingsPanel modelReaderSettingsPanel, int index) {
    settingsPanel = modelReaderSettingsPanel;
    this.index = index;

    pathField = new TextField();
    pathField.setEditable(false);

    openLabel = new Label();
    openLabel.setStyle("labelWithButton-default");
    openLabel.addActionListener(args -> {
      // Read on each click, so a format change made after construction still sets the filter.
      String ext = settingsPanel.currentFormat().animationExtension;
      ModelImportPanel host = settingsPanel.host;
      ValidCallback callback = new ValidCallback() {

        private void loadFile(File file) {
          Stream newStream = new Stream(file.getPath());
          stream = newStream;
          pathField.setText(newStream.getPath());
          settingsPanel.addAnimationWidgetIfNeeded();
        }

        @Override
        public final void onCancel() {
          // Cancelling also drops a file chosen earlier, not just the pending pick.
          stream = null;
          pathField.setText("");
        }

        @Override
        public final void onValid(Object value) {
          File file = (File) value;
          loadFile(file);
        }
      };
      ModelImportPanel.ExtensionFilter filter = new ModelImportPanel.ExtensionFilter(host, ext);
      // The single filter is both the whole list and the one preselected.
      Array filters = new Array(1);
      filters.add(filter);
      host.appContext.getHud().browseFiles(callback, filters, filter, false);
    });

    // Sets the label once before registering, so it has text before any language change.
    onLangChanged();

    settingsPanel.host.appContext.getLangManager().addListener(this);
  }

  @Override
  public final void onLangChanged() {
    ModelFormat format = settingsPanel.currentFormat();
    // The index is zero-based, so widget 0 is shown to the user as number 1.
    openLabel.setText(Strings.openAnimi.format(index + 1, format.animationExtension.toUpperCase()));
  }

  public final void reset() {
    pathField.setText("");
    stream = null;
  }

  public final boolean isValid() {
    return stream != null;
  }
}
