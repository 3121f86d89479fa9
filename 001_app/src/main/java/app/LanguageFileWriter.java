/*
 * Last step of language export: concatenates the locale's language bundles into one UTF-8 text
 * file in the chosen folder, then opens it. Each bundle is copied in its own try, so one failing
 * bundle is logged and skipped.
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

final class LanguageFileWriter implements ValidCallback {

	private ExportCallback	owner;

	LanguageFileWriter(ExportCallback owner) {
		this.owner = owner;
	}

	@Override
	public final void onValid(Object val) {
		File destFolder = (File) val;
		// A value that is not a directory goes through onInvalid, and nothing is written.
		if (!destFolder.isDirectory()) {
			onInvalid();
			return;
		}

		// Open the file for writing
		String className = owner.sceneApp.getClass().getSimpleName();
		// For example, class Editor and locale fr-FR give Editor_fr.txt, since only the language
		// code is used.
		File destFile = new File(destFolder, className + "_" + owner.action.locale.getLanguage() + ".txt");

		try (BufferedWriter outWriter = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(destFile), StandardCharsets.UTF_8))) {
			for (LanguageManager.BundleDescriptor resource : owner.sceneApp.getLanguageManager().getBundleDescriptors()) {
				try (InputStream in = resource.openStream(owner.action.locale);
						BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
					String line;
					String bom = "\ufeff";

					while ((line = reader.readLine()) != null) {
						// Strips one leading U+FEFF from any line, so bundle byte-order marks are
						// not copied into the merged file.
						if (line.startsWith(bom)) {
							line = line.substring(bom.length());
						}
						outWriter.write(line);
						outWriter.newLine();
					}
				} catch (final Throwable e) {
					owner.sceneApp.getLogger().logException(Logger.LogMessage.Error, e);
				}
			}
		} catch (Throwable e) {
			owner.sceneApp.getLogger().logException(Logger.LogMessage.Error, e);
		}

		// Succeeded ?
		if (destFile.exists()) {
			owner.sceneApp.getHud().openFile(destFile);
		} else {
			owner.sceneApp.getHud().contactSupport("Fail to export language file");
		}
	}

	@Override
	public final void onInvalid() {
		owner.sceneApp.getHud().showDialog(DialogAction.abortDialog);
	}
}
