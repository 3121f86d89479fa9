/*
 * Imports fragment shader source by reusing ShaderVertexImportCommand.startImport with the
 * fragment prompt, so the loaded text or the failure reaches the callback given at construction.
 */
package app;

public final class ShaderFragmentImportCommand implements Action {
	private final ValidCallback<String> callback;

	public final void importFragment(ShaderEditor edt) {
		ShaderVertexImportCommand.startImport(edt, Strings.importFragmentCode, callback);
	}

	public ShaderFragmentImportCommand(final ValidCallback<String> callback) {
		this.callback = callback;
	}

	@Override
	public final void run(ContextAware source) {
		ShaderEditor edt = (ShaderEditor) source;

		importFragment(edt);
	}
}
