/*
 * Holds one GL API handle, fixed at construction, as an attribute.
 */
package app;

import com.ixledex.opengl.IGLApi;

public final class GlApiWrapper implements Attribute {
    private final IGLApi glApi;
    private IGLApi getGlApi() { return glApi; }

    public GlApiWrapper(
            IGLApi api
    ) {
        this.glApi = api;
    }
}
