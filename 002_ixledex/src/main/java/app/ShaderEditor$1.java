package app;

/**
 * Import callback that puts a loaded vertex shader into the editor's vertex field.
 */
final class ShaderEditor$1 implements ValidCallback {
    private ShaderEditor editor;

    ShaderEditor$1(ShaderEditor editor) {
        this.editor = editor;
    }

    private void setVertexText(String text) {
        this.editor.getUi().getVertexShaderField().setText(text);
    }

    @Override
    public final void onValid(Object value) {
        // The value is cast to String, so the import must deliver text.
        String text = (String) value;
        this.editor.getUi().getVertexShaderField().setText(text);
    }
}
