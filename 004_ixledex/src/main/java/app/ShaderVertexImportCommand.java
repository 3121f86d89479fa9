/*
 * Asks the HUD for a file, reads it whole into a string, and hands the text to the callback. The
 * static startImport carries this flow so that the fragment import can share it with its own
 * prompt.
 */
package app;

import com.ixledex.io.Stream;

import java.io.File;
import java.io.IOException;

public final class ShaderVertexImportCommand implements Action {
	private final ValidCallback<String> callback;

	public final void importVertex(ShaderEditor edt) {
		startImport(edt, Strings.importVertexCode, callback);
	}

	static void startImport(ShaderEditor edt, Object hudMessage, final ValidCallback<String> callback) {

		final AppContext application = edt.getApplication();
		application.getHud().browseFolder(new ValidCallback() {
			@Override
			public final void onValid(Object val) {
				File inputFile = (File) val;

				Stream stream = new Stream(inputFile.getPath());
				try {
					stream.open();
					// new String(byte[]) decodes the bytes with the platform default charset.
					String inputString = new String(stream.readFully());
					callback.onValid(inputString);
				} catch (IOException ex) {
					application.getLogger().logException(Logger.LogMessage.Error, ex);
					callback.onInvalid();
					return;
				} finally {
					stream.close();
				}

			}

			@Override
			public final void onInvalid() {
				callback.onInvalid();
			}

		}, hudMessage);
	}

	public ShaderVertexImportCommand(ValidCallback<String> callback) {
		this.callback = callback;
	}

	@Override
	public final void run(ContextAware source) {
		ShaderEditor edt = (ShaderEditor) source;

		importVertex(edt);
	}
}
