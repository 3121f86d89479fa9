/*
 * Mutable view options: a Z-up flag that is false by default, and a detail level that starts at 1
 * and is set without a range check.
 */
package app;

import com.ixledex.camera.IViewConfiguration;

public final class ViewConfiguration implements IViewConfiguration {
    private boolean zUp;
    private int detailLevel = 1;

    @Override
    public final boolean isZUp() {
        return zUp;
    }

    public final void setZUp(boolean zUp) {
        this.zUp = zUp;
    }

    public final int getDetailLevel() {
        return detailLevel;
    }

    public final void setDetailLevel(int detailLevel) {
        this.detailLevel = detailLevel;
    }
}
