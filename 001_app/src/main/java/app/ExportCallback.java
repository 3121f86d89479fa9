/*
 * After a valid dialog answer, whose value is ignored, opens a folder browser and passes the
 * chosen folder to a LanguageFileWriter.
 */
package app;

final class ExportCallback implements ValidCallback {

	final LanguageExportAction action;
	final AppContext sceneApp;

	ExportCallback(LanguageExportAction action, AppContext sceneApp) {
		this.action = action;
		this.sceneApp = sceneApp;
	}

	@Override
	public final void onValid(Object val) {
		saveLanguageFile();
	}

	private void saveLanguageFile() {
		sceneApp.getHud().browseFolder(new LanguageFileWriter(this), "Save the language file");
	}
}
