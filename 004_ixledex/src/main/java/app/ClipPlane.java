/*
 * Immutable event carrying a plane and an inverted flag, both fixed at construction.
 */
package app;

import com.ixledex.math.Plane;

public final class ClipPlane implements ResponseEvent {
    private final Plane plane;
    private final boolean inverted;

    public ClipPlane(Plane plane, boolean inverted) {
        this.plane = plane;
        this.inverted = inverted;
    }
}
