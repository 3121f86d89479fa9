/*
 * Action that, when run on a ShaderEditor, exports its shader under exportName with the frag
 * extension and reports with the fragment export strings.
 */
package app;

public final class ShaderExportAction implements Action {

    private final String exportName;

    public final void export(ShaderEditor editor) {
        ShaderExporter.exportShader(editor, exportName, "frag", Strings.fragmentExportOk, Strings.fragmentExportKo);
    }

    @Override
    public final void run(ContextAware owned) {
        // The cast requires owned to be a ShaderEditor, or it throws ClassCastException.
        export((ShaderEditor) owned);
    }

    public ShaderExportAction(String exportName) {
        this.exportName = exportName;
    }
}
