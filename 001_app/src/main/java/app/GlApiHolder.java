/*
 * Holds one GL API handle, fixed at construction, as an attribute.
 */
package app;

import com.ixledex.opengl.IGLApi;

public final class GlApiHolder implements Attribute {
    private final IGLApi glApi;
    private IGLApi getGlApi() { return glApi; }

    public GlApiHolder(
            IGLApi api
    ) {
        this.glApi = api;
    }
}
