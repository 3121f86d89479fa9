/*
 * Writes every language bundle for the action's locale into one UTF-8 text file inside the chosen
 * folder, then opens that file or asks the user to contact support. Each bundle is copied line by
 * line, and one file holds all of them.
 */
package app;

import ixledex.tool.plugin.ui.DialogAction;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

final class LanguageFileExporter implements ValidCallback<File> {

  private LanguageExportCallback owner;

  @Override
  public void onCancel() {
    owner.application.getHud().showDialog(DialogAction.abortDialog);
  }

  @Override
  public void onValid(File value) {
    // Only a directory is accepted. A plain file counts as a cancel and shows the abort dialog.
    if (!value.isDirectory()) {
      onCancel();
      return;
    }
    String fileName = owner.application.getClass().getSimpleName();
    // The file name is the application class's simple name plus the language code, so a class
    // AppMain with a French locale gives AppMain_fr.txt.
    File out = new File(value, fileName + "_" + owner.action.locale.getLanguage() + ".txt");

    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8))) {
      for (LanguageManager.BundleDescriptor config : owner.application.getLanguageManager().getBundleDescriptors()) {
        try (InputStream stream = config.openStream(owner.action.locale)) {
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String input;
            String bomString = "\uFEFF";
            while ((input = reader.readLine()) != null) {
              // A byte-order mark is stripped from any line that starts with one, so a bundle's
              // BOM does not end up mid-file.
              if (input.startsWith(bomString)) input = input.substring(bomString.length());
              writer.write(input);
              writer.newLine();
            }
          }
        } catch (Throwable e) {
          // A failing bundle is logged and skipped, and the remaining bundles are still written.
          owner.application.getLogger().logException(Logger.LogMessage.Error, e);
        }
      }
    } catch (Throwable e) {
      owner.application.getLogger().logException(Logger.LogMessage.Error, e);
    }
    // Success is judged by whether the file exists, so it is opened even when some bundles were
    // skipped.
    if (out.exists()) owner.application.getHud().openFile(out);
    else owner.application.getHud().contactSupport("Fail to export language file");
  }

  LanguageFileExporter(LanguageExportCallback owner) {
    this.owner = owner;
  }
}
