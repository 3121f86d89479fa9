/*
 * Draws volumetric clouds as a stack of layers gathered in one model, whose single mesh holds
 * every layer geometry. The layers are built lazily by advanceWind or update from the public shape
 * fields, and rebuilt only after the built flag is cleared. Each frame, advanceWind adds wind
 * drift to a shared offset, update places the model under the SkyX camera and moves the layers for
 * the given view, and render draws the model once per material pass. Per-view movement state lives
 * in the CameraData records held by VolClouds.
 */
package soldelio.water;

import com.ixledex.camera.View;
import com.ixledex.effects.skyx.LightningManager;
import com.ixledex.effects.skyx.SkyX;
import com.ixledex.effects.skyx.Utils;
import com.ixledex.effects.skyx.VolClouds;
import com.ixledex.effects.utils.MaterialPass;
import com.ixledex.effects.utils.MultiSurface;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.memory.LocalMemory;
import com.ixledex.memory.MemoryStack;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetKey;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;
import com.ixledex.util.Array;

/** Рендерит объемные облака слоями.*/
public final class VolCloudsRenderer implements IDestroyable {
    private final VolClouds volClouds;
    /**
     * Set once the layers exist. Clear it, or call destroy, after changing the shape fields so the
     * next update or advanceWind rebuilds.
     */
    public boolean built;

    public final Vec2 altitudeRange;
    public float yaw;
    public float pitch;
    public float thickness;
    public float scale;
    public int layerCount;
    public int countX;
    public int countY;
    public int countZ;

    /**
     * Derived in buildLayers from altitudeRange.y and the pitch and yaw angles. Together with
     * maxZ, these set the wrap cell sizes in moveLayers.
     */
    private float baseY;
    private float topY;
    private float maxZ;
    /**
     * Accumulated wind drift, shared by all views.
     */
    private final Vec2 windOffset;
    /**
     * Camera position minus the model node position, recomputed on every moveLayers call.
     */
    public final Vec3 nodeOffset;
    private final Array<CloudLayer> layers;

    public final Model model;
    private final Mesh mesh;

    private final RenderOptions renderOptions;

    public VolCloudsRenderer(VolClouds volClouds) {
        this.volClouds = volClouds;
        altitudeRange = new Vec2();
        thickness = 0;
        yaw = 0;
        pitch = 0;
        scale = 0;
        layerCount = 0;
        countX = 0;
        countY = 0;
        countZ = 0;
        baseY = 0;
        topY = 0;
        maxZ = 0;
        windOffset = new Vec2(0, 0);
        nodeOffset = new Vec3(0, 0, 0);
        layers = new Array<>();

        model = new Model(volClouds.getSkyX().getAssetManager());
        mesh = new Mesh();
        model.addMesh(0, mesh);
        renderOptions = new RenderOptions();
    }

    @Override
    public void destroy(IGLApi gl) {
        built = false;
        // The layers are released and the mesh emptied, so a later build starts from no geometry
        // instead of adding to the old geometry.
        for (CloudLayer l : layers)  l.destroy();
        layers.clear();

        model.destroy(gl);
        mesh.setGeometries(null);
    }

    /**
     * Строит слои при необходимости и сдвигает смещение по ветру. */
    public void advanceWind(IGLApi gl, float dt) {
        // Builds first, so the renderer is usable after either advanceWind or update has been
        // called.
        buildLayers(gl);

        final Vec2 windDirection = LocalMemory.get().vec2_1;
        volClouds.getWindDirectionV2(windDirection);
        // windOffset += windDirection * speed * dt. For example, direction (1, 0), speed 2 and dt
        // 0.5 move it by 1 along x.
        windOffset.addScale(windOffset, windDirection, volClouds.getWindSpeed() * dt);
    }

    /**
     * Двигает облака. */
    public void update(IGLApi gl, View view, float dt) {
        buildLayers(gl);

        // модель следует за камерой SkyX на высоте altitudeRange.x
        final Vec3 position = MemoryStack.useVec3();
        Utils.getCameraPosition(position, volClouds.getCamera());
        position.y = altitudeRange.x;
        // A new Transform is made on each call and given only the position.
        final Transform t = new Transform();
        t.setPosition(position);
        model.setTransform(t);
        MemoryStack.freeVec3(position);

        moveLayers(view, dt);

        model.update(0L);
    }

    public void render(Renderer renderer) {
        // Nothing is drawn until update or advanceWind has built the layers.
        if (!built)  return;

        // выбор материала объемных облаков
        final LightningManager lightningManager = volClouds.getLightningManager();
        SkyX.MaterialName materialName = SkyX.MaterialName.SkyX_VolClouds;
        // The lightning material is used only while the lightning manager is both created and
        // enabled.
        if (lightningManager.isCreated() && lightningManager.isEnabled()) {
            materialName = SkyX.MaterialName.SkyX_VolClouds_Lightning;
        }
        final MultiSurface surface = volClouds.getSkyX().getMaterialManager().getOrCreateSurface(materialName);

        final Mat4x4 v = MemoryStack.useMat();
        final Vec3 cameraPosition = MemoryStack.useVec3();

        model.getMatrix(v);
        // v now maps world coordinates into the model's local space.
        v.inverse(v);

        for (int i = 0; i < surface.getNumPasses(); i++) {
            final MaterialPass currentPass = surface.getPass(i);
            final AssetKey aspectedMaterial = currentPass.getEngineMaterial().getKey();

            // позиция камеры в локальных координатах модели
            Utils.getCameraPosition(cameraPosition, volClouds.getCamera());
            // The result is written back into cameraPosition, which is why the world position is
            // fetched again on every pass instead of once before the loop.
            v.multiply(cameraPosition, cameraPosition);
            currentPass.uniform("uCameraPosition", cameraPosition);

            // Every layer geometry takes the current pass's material key, and then the whole model
            // is drawn, so all layers are drawn once per pass.
            for (int j = 0; j < layerCount; j++)
                layers.get(j).geometry.setMaterialKey(aspectedMaterial);
            renderer.render(model, renderOptions);
        }

        MemoryStack.freeMat(v);
        MemoryStack.freeVec3(cameraPosition);
    }

    private void buildLayers(IGLApi gl) {
        if (built)  return;
        destroy(gl);

        // cos(1.5707964 - a) equals sin(a), so baseY = altitudeRange.y / sin(pitch). For example,
        // altitudeRange.y 1000 with a pitch whose sine is 0.5 gives baseY 2000; topY follows the
        // same rule with yaw.
        baseY = altitudeRange.y / MathFunc.cos(1.5707964f - pitch);
        topY = altitudeRange.y / MathFunc.cos(1.5707964f - yaw);

        maxZ = thickness;

        // Each layer gets its index i plus the same shape values, is built, and has its geometry
        // added to the single mesh.
        for (int i = 0; i < layerCount; i++) {
            final CloudLayer cl = new CloudLayer(volClouds,
                    altitudeRange.y, yaw, pitch, thickness, scale, countX, countY, countZ,
                    baseY, topY, maxZ, i);

            layers.add(cl);

            cl.build();
            mesh.addGeometry(cl.geometry);
        }
        built = true;
    }

    /**
     * Двигает облака с ветром. */
    private void moveLayers(View view, float dt) {
        VolClouds.CameraData cameraData = null;

        // данные камеры для этого вида
        final Array<VolClouds.CameraData> cameras = volClouds._getCamerasData();
        // Views are matched by identity. A view with no CameraData returns early and leaves the
        // layers unmoved.
        for (int i = 0; i < cameras.size(); i++) {
            final VolClouds.CameraData data = cameras.get(i);
            if (data.view == view) {
                cameraData = data;
                break;
            }
        }
        if (cameraData == null)  return;

        final LocalMemory lm = LocalMemory.get();

        final Vec3 cameraPosition = MemoryStack.useVec3();
        final Vec3 cameraDPosition = MemoryStack.useVec3();
        final Vec3 direction = MemoryStack.useVec3();
        final Vec2 windDirection = MemoryStack.useVec2();
        final Vec2 workingMoved = MemoryStack.useVec2();
        final Vec2 diffV2 = MemoryStack.useVec2();

        Utils.getCameraDirection(direction, view);
        workingMoved.set(direction.x, direction.z);
        volClouds.getWindDirectionV2(windDirection);
        // Wind drift projected onto the camera's horizontal direction and negated. The x and z of
        // the direction are used without normalizing.
        float offsetI = -workingMoved.dot(windDirection) * volClouds.getWindSpeed() * dt;

        Utils.getCameraPosition(cameraPosition, view);
        diffV2.set(cameraPosition.x - cameraData.position.x, cameraPosition.z - cameraData.position.z);
        // Camera movement since the previous call, taken along that same direction, is subtracted
        // as well.
        offsetI -= diffV2.dot(workingMoved);
        // offset keeps the total horizontal camera travel for this view.
        cameraData.offset.add(diffV2);

        // запомнить позицию камеры для следующего кадра
        cameraData.position.set(cameraPosition);
        MemoryStack.freeVec3(direction);
        MemoryStack.freeVec2(windDirection);
        MemoryStack.freeVec2(workingMoved);
        MemoryStack.freeVec2(diffV2);

        // смещение по каждой оси заворачивается в пределы одной ячейки
        cameraData.wrapOffset.add(lm.vec_1.set(offsetI, offsetI, offsetI));
        // Each axis is wrapped only when it falls outside [0, cell]. The cell sizes are (maxZ -
        // topY)/countZ for z, (topY - baseY)/countY for y and baseY/countX for x. For a cell of
        // 10, z = 23 becomes 23 - 10 * floor(2.3) = 3, and z = -4 becomes -4 - 10 * floor(-0.4) =
        // 6.
        if (cameraData.wrapOffset.z < 0
                || cameraData.wrapOffset.z > (maxZ - topY) / countZ)
            cameraData
                    .wrapOffset.z += -((maxZ - topY)/ countZ)
                * MathFunc.floor(cameraData.wrapOffset.z / ((maxZ - topY)/ countZ));

        if (cameraData.wrapOffset.y < 0 || cameraData.wrapOffset.y > (topY - baseY)/ countY)
            cameraData
                .wrapOffset.y += -((topY - baseY)/ countY)
                * MathFunc.floor(cameraData.wrapOffset.y / ((topY - baseY)/ countY));

        if (cameraData.wrapOffset.x < 0 || cameraData.wrapOffset.x > (baseY)/ countX)
            cameraData
                .wrapOffset.x += -((baseY)/ countX)
                * MathFunc.floor(cameraData.wrapOffset.x / ((baseY)/ countX));

        // смещение камеры относительно узла модели
        nodeOffset.subtract(cameraPosition, Utils.getNodePosition(cameraDPosition, model));
        // cameraPosition stays held until here because nodeOffset still reads it after the other
        // scratch vectors are freed.
        MemoryStack.freeVec3(cameraPosition);
        MemoryStack.freeVec3(cameraDPosition);

        for (int i = 0; i < layerCount; i++) {
            final CloudLayer currentCloudLayer = layers.get(i);

            // смещение ветра плюс накопленное смещение камеры
            final Vec2 resultingOffset = lm.vec2_1.add(windOffset, cameraData.offset);
            currentCloudLayer.offset.set(resultingOffset);

            // обновить слой
            currentCloudLayer.update(view, cameraData.wrapOffset, nodeOffset);
        }
    }

}
