package soldelio.water;

import com.ixledex.camera.View;
import com.ixledex.effects.skyx.SkyX;
import com.ixledex.effects.skyx.Utils;
import com.ixledex.effects.utils.MaterialPass;
import com.ixledex.effects.utils.MultiSurface;
import com.ixledex.math.Vec2Array;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.Mesh;
import com.ixledex.model.Model;
import com.ixledex.model.VertexData;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.IDestroyable;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.renderer.Renderer;

/**
 * The sky will be rendered on a mesh object.
 * This is a dome mesh that is scaled large enough to still be positioned
 * around the camera - similar to a skybox. This way we have a valid surface
 * to render any sky effects on.
 */
public final class SkydomeMesh implements IDestroyable {

    /**
     * The owning {@link SkyX} instance.
     */
	private final SkyX sky;

	/**
	 * True, if {@link #build(IGLApi)} was called, otherwise false.
	 */
	private boolean built;

	/**
	 * Holds the internally used engine generated {@link Model} of the mesh.
	 */
    public Model model;

    /**
     * Holds the geometry of the {@link #model}. The sky geometry is always just
     * one mesh, added at index 0.
     */
    public GeometryData geometry;

    /**
     * Holds basic rendering options.
     */
    private final RenderOptions renderOptions = new RenderOptions();

    /**
     * Amount of 'rings' in the dome.
     */
    public int rings = 95;

    /**
     * Amount of 'sectors' in the dome.
     */
    public int sectors = 70;

    /**
     * Amount of bands of the dome.
     */
    public int bands = 12;

    /**
     * Vertical scale of the mesh.
     */
    public float heightScale = 0.75f;

    /**
     * Specifies the 'smoothness' of coverage towards the horizon.
     */
    public float falloff = 2.f;

    /**
     * Factor applied to the camera's far distance to get the skydome radius.
     */
    private float farScale = 0.95f;

    public SkydomeMesh(final SkyX manager) {
        this.sky = manager;
    }

    /**
     * Gets the current radius of the skydome. returns SkyX.Utils.getCameraFar()
     * multiplied with farScale
     * 
     * @param camera
     * @return skydome radius
     */
    public final float getDomeRadius(final View camera) {
        return farScale * Utils.getCameraFar(camera);
    }

    /**
     * Clears rendering buffers.
     */
    @Override
    public final void destroy(IGLApi glApi) {
        // The flag is reset first, so a later build() recreates the data instead of returning
        // early.
        built = false;

        if (model != null) {
            model.destroy(glApi);
            model = null;
        }

        geometry = null;
    }

    /**
     * Creating/Updating the skydome mesh data: Recreate or build into a new
     * mesh. This may be called several times. (Doesn't have any effect then.)
     * 
     * @param glApi
     */
    public final void build(final IGLApi glApi) {
        // After the first build, the dome stays fixed even if rings or sectors change, until
        // destroy() is called.
        if (built)
            return;

        // ensure to destroy old mesh data
        destroy(glApi);

        // Setup geometry
        // --------------
        final int vertexAmount =  (sectors * rings) + 1;
        // The rings form a grid of sectors × (rings - 1) quads with two triangles each, and the
        // top cap is a fan of sectors triangles. With the defaults (70, 95), this gives 6651
        // vertices, 39690 indices and 13230 faces.
        final int indexAmount  = (6 * sectors * (rings - 1)) + (3 * sectors);
        // This array is reused for every face, so indices.set() is called once per triangle with
        // fresh values.
        final int[] badArray = new int[3];
        final Faces indices = new Faces(indexAmount / 3);

        // Cap fan around vertex 0. It fills faces 0 to sectors - 1, and its last triangle closes
        // back onto vertex 1.
        for (int i = 0; i < sectors; ++i) {
            badArray[0] = 0;
            badArray[1] = (i != sectors - 1) ? (2 + i) : 1;
            badArray[2] = 1 + i;

            indices.set(i, badArray);
        }

        for (int ring = 0; ring < rings - 1; ++ring) {
            for (int sector = 0; sector < sectors; ++sector) {
                // Each quad takes two face slots, so v is twice the quad number. The quads follow
                // the cap faces, starting at face index sectors.
                final int v = (ring * sectors + sector) << 1;
                // Vertex 0 is the apex, so ring r holds vertices 1 + r * sectors up to (r + 1) *
                // sectors.
                final int a = 1 + ring * sectors + sector;
                final int b = 1 + ring * sectors + sector + 1;
                final int c = 1 + (ring + 1) * sectors + sector;
                final int d = 1 + (ring + 1) * sectors + sector + 1;

                final int fv = sectors + v;

                int a2 = a;
                int b2 = b;
                int c2 = c;
                int d2 = d;

                // wrap the last sector around to the first one of the ring
                if (sector == sectors - 1) {
                    // Subtracting sector + 1 maps b and d back to the first vertex of the same
                    // ring. This closes the seam without duplicating vertices.
                    b2 -= sector + 1;
                    d2 -= sector + 1;
                }

                badArray[0] = a2;
                badArray[1] = b2;
                badArray[2] = c2;
                // Both triangles of a quad share the c-b diagonal and keep the same winding order.
                indices.set(fv + 0, badArray);

                badArray[0] = b2;
                badArray[1] = d2;
                badArray[2] = c2;
                indices.set(fv + 1, badArray);
            }
        }

        final VertexData vertex = new VertexData();

        vertex.positions = new Vec3Array(vertexAmount);
        vertex.normals = new Vec3Array(vertexAmount);
        vertex.texCoords = new Vec2Array(vertexAmount);
        vertex.texCoords2 = new Vec2Array(vertexAmount);

        // GeometryData is stored in a field because render() changes its material key for each
        // pass.
        geometry = new GeometryData(new FaceData(indices, vertex), -1);

        final Mesh mesh = new Mesh();
        mesh.addGeometry(geometry);

        // Create the model
        // ----------------
        model = new Model(sky.getAssetManager());
        // The mesh is always added at index 0, matching the single-mesh layout that the geometry
        // field assumes.
        model.addMesh(0, mesh);

        built = true;
    }

    /**
     * Renders the skydome mesh into the scene.
     */
    public final void render(final Renderer renderer) {
        // build the model's data here, if not built yet
        build(renderer.getCurrentContext());

        // Render skydome mesh surface
        final MultiSurface surface = sky.getMaterialManager().selectSkydome();

        // Render the skydome once per material pass
        for (int i = 0; i < surface.getNumPasses(); ++i) {
            final MaterialPass pass = surface.getPass(i);
            // The material key must be set before each draw, because the same geometry is drawn
            // once for every pass of the surface.
            geometry.setMaterialKey(pass.getEngineMaterial().getKey());
            renderer.render(model, renderOptions);
        }
    }
}
