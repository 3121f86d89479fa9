/*
 * Runs once the language export dialog is confirmed: it opens a file browser and hands the choice
 * to an exporter, which reads the application and the locale through this object.
 */
package app;

final class LanguageExportCallback implements ValidCallback {

  final AppContext application;
  final ExportLanguageAction action;

  @Override
  public void onValid(Object value) {
    application.getHud().browseFile(new LanguageFileExporter(this), "Save the language file");
  }

  LanguageExportCallback(ExportLanguageAction action, AppContext application) {
    this.action = action;
    this.application = application;
  }
}
