/*
 * Writes the text from a fragment shader import into the pixel shader field of the shader editor.
 */
package app;

final class FragmentTextCallback implements ValidCallback {
    private SceneManager manager;

    FragmentTextCallback(SceneManager m) {
        manager = m;
    }

    private void applyText(String s) {
        manager.shaderUi.getPixelShaderField().setText(s);
    }

    @Override
    public final void onValid(Object o) {
        String s = (String) o;
        manager.shaderUi.getPixelShaderField().setText(s);
    }
}
