/*
 * Writes the text from a vertex shader import into the vertex shader field of the shader editor.
 */
package app;

final class VertexTextCallback implements ValidCallback {
    private SceneManager manager;

    VertexTextCallback(SceneManager m) {
        manager = m;
    }

    private void applyText(String s) {
        manager.shaderUi.getVertexShaderField().setText(s);
    }

    @Override
    public final void onValid(Object o) {
        String s = (String) o;
        manager.shaderUi.getVertexShaderField().setText(s);
    }
}
