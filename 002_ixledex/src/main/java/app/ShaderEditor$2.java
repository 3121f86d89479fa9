package app;

/**
 * Import callback that puts a loaded pixel shader into the editor's pixel field.
 */
final class ShaderEditor$2 implements ValidCallback {
    private ShaderEditor editor;

    ShaderEditor$2(ShaderEditor editor) {
        this.editor = editor;
    }

    private void setPixelText(String text) {
        this.editor.getUi().getPixelShaderField().setText(text);
    }

    @Override
    public final void onValid(Object value) {
        // The value is cast to String, so the import must deliver text.
        String text = (String) value;
        this.editor.getUi().getPixelShaderField().setText(text);
    }
}
