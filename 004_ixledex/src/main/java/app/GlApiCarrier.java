/*
 * Keeps an IGLApi given at construction; its getter is private, so only this class can read it.
 */
package app;

import com.ixledex.opengl.IGLApi;

public final class GlApiCarrier implements Resource {

    private final IGLApi api;

    public GlApiCarrier(IGLApi api) {
        this.api = api;
    }

    private IGLApi getApi() {
        return api;
    }
}
