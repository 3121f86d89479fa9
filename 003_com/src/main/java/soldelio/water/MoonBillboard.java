package soldelio.water;

import com.ixledex.camera.View;
import com.ixledex.effects.skyx.SkyX;
import com.ixledex.effects.skyx.Utils;
import com.ixledex.effects.utils.Billboard;
import com.ixledex.effects.utils.Billboards;
import com.ixledex.effects.utils.MultiSurface;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.memory.MemoryStack;
import com.ixledex.util.IValueCopy;

/**
 * Represents a special billboard for handling the moon.
 * 
 */
public final class MoonBillboard {

    /**
	 * The owning {@link SkyX} instance.
	 */
	private final SkyX sky;

	/**
     * Internal collection of billboards, holding the moon billboard.
     */
    public final Billboards billboards = new Billboards();

    /**
     * Internal surface collection reference, assigned on create(), based on the
     * moon material of the sky's material manager.
     */
    public MultiSurface surface;

    /**
     * If true, the moon is already initialized and ready to use - otherwise
     * update() does nothing.
     */
    public boolean initialized;

    /**
     * Size ratio of the moon. The size ratio is relative to the skydome radius.
     * That means, a ratio of 0.1 will result in a moon mesh whose size is a
     * 10th of the skydome radius.
     */
    private float sizeRatio = 0.225f;

    /**
     * Scale of the moon.
     */
    public float scale = 0.4f;

    /**
     * Brightness/Intensity of the moon.
     */
    public float intensity = 0.9f;

    /**
     * Constructor.
     * 
     * @param sky
     */
    public MoonBillboard(SkyX sky) {
        this.sky = sky;
    }
    
    /**
     * Creating the moon: Creates the billboards and assigns a valid surface
     * material. Does nothing if already initialized.
     */
    public final void create() {
        if (initialized)
            return;

        // Runs only once per initialization, because the early return above skips it while
        // initialized is true.
        surface = sky.getMaterialManager().getOrCreateSurface(SkyX.MaterialName.SkyX_Moon);

        // The billboard starts hidden, and update() decides its visibility every frame.
        billboards.setVisible(false);
        // With a common direction, every billboard is oriented by the one vector passed to
        // setDirection() in update().
        billboards.setAlignMode(Billboards.AlignMode.CommonDirection);
        final Billboard billboard = new Billboard();
        billboards.addBillboard(billboard);

        initialized = true;
    }

    /**
     * Clears internal data.
     */
    public final void release() {
        // Cleared first so that update() returns at once and never touches the destroyed
        // billboards or the null surface.
        initialized = false;
        billboards.destroy();
        surface = null;
    }

    /**
     * Updates the moon, esp. it's mesh and material properties. Note that the
     * sky dome radius is influential for the moon mesh size. Does nothing if
     * not initialized.
     */
    public final void update(final View camera) {
        // The return happens before any MemoryStack allocation, so nothing is left to free on this
        // path.
        if (!initialized)
            return;

        final Vec3 moonDir      = MemoryStack.useVec3();
        final Vec3 moonDirPerp  = MemoryStack.useVec3();
        final Vec3 moonPosRel   = MemoryStack.useVec3();
        final Vec3 moonPosAbs   = MemoryStack.useVec3();
        final Vec3 skydomePos   = MemoryStack.useVec3();
        final Vec2 moonBbSize   = MemoryStack.useVec2();

        // Compute position and rotation
        // -----------------------------
        // e.g. if the Moon is just at the horizon, then it's half below and
        // half above the horizon.
        // So, to avoid that, an offset should be applied on the height.
        final float skydomeRadius = sky.getSkydomeManager().getDomeRadius(camera) * 0.95f;
        // With the default ratio of 0.225, the moon is 22.5% of the radius wide.
        final float moonMeshSize = skydomeRadius * sizeRatio;

        sky.getController().getMoonDirection(moonDir);

        // The direction is normalized into a separate vector, so moonDir keeps its original length
        // for the position below.
        moonDirPerp.normalize(moonDir);
        Utils.perpendicular(moonDirPerp);
        billboards.setDirection(moonDirPerp);

        Utils.getCameraPosition(skydomePos, camera);

        // This pulls the billboard inward so that a quad of this width fits inside the sphere.
        // With a ratio of 0.225, (size/2)/R = 0.1125, and cos(asin(0.1125)) ≈ 0.9937 of the
        // radius.
        float height = MathFunc.cos( MathFunc.asin( (moonMeshSize/2.f) / skydomeRadius) );
        moonPosRel.multiply(moonDir, height * skydomeRadius);
        moonPosAbs.add(skydomePos, moonPosRel);
        billboards.getBillboard(0).setPosition(moonPosAbs);

        // Update internal's
        // -----------------
        if (moonPosRel.y < -moonMeshSize/2.f)
            billboards.setVisible(false);
        else {
            // Hidden only once the whole quad is more than half its size below the camera height.
            // Otherwise it follows the sky's own visibility.
            billboards.setVisible(sky.isVisible());
            surface.getPass(0).uniform("uSkydomeCenter", (IValueCopy) skydomePos);
        }

        // Set size
        // --------
        billboards.getBillboard(0).setSize(moonBbSize.set(moonMeshSize, moonMeshSize));

        billboards.update(camera);

        // Every vector taken from MemoryStack above is returned here, on the only path that
        // allocates them.
        MemoryStack.freeVec3(moonDir);
        MemoryStack.freeVec3(moonDirPerp);
        MemoryStack.freeVec3(moonPosRel);
        MemoryStack.freeVec3(moonPosAbs);
        MemoryStack.freeVec3(skydomePos);
        MemoryStack.freeVec2(moonBbSize);
    }
}
