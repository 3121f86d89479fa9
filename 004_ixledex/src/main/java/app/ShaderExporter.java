/*
 * Lets the user choose a target file through the HUD, writes the text given at construction into
 * it, and shows the vertex-export success or failure message.
 */
package app;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ShaderExporter implements Action {
	private final String outputPath;

	public final void exportVertex(ShaderEditor edt) {
		exportShader(edt, outputPath, "vert", Strings.vertexExportOk, Strings.vertexExportKo);
	}

	/**
	 * type and Strings.exportShaderCode go to browseWithDefault, and the file is written only when
	 * onValid fires with the chosen File.
	 */
	static void exportShader(final ShaderEditor edt, final String outputPath, String type, final Object messageOk, final Object messageKo) {

		final AppContext application = edt.getApplication();
		application.getHud().browseWithDefault(new ValidCallback() {
			@Override
			public final void onValid(Object val) {
				File targetFile = (File) val;
				try {
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(targetFile));
					// getBytes uses the platform default charset, and an existing file is
					// overwritten because the stream is not opened in append mode.
					out.write(outputPath.getBytes());
					out.close();

					application.getHud().showInfo(messageOk);
				} catch (IOException ex) {
					application.getLogger().logException(Logger.LogMessage.Error, ex);
					application.getHud().showInfo(messageKo);
				}
			}
		}, Strings.exportShaderCode, type);
	}

	public ShaderExporter(String outputPath) {
		this.outputPath = outputPath;
	}

	@Override
	public final void run(ContextAware source) {
		ShaderEditor edt = (ShaderEditor) source;

		exportVertex(edt);
	}
}
