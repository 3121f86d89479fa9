// Stand-in for the engine's com.ixledex.model.Mesh: geometries with a transform and child meshes.
package com.ixledex.model;

import com.ixledex.visibility.IVolume;
import com.ixledex.animation.KeyFrame;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Transform;
import com.ixledex.util.Array;

public class Mesh
{
    public String name;
    private Array<GeometryData> geometries = new Array<>();
    private final Array<Mesh> childs = new Array<>();
    private final Mat4x4 matrix = new Mat4x4();
    private KeyFrame<Transform> transforms;
    private String linkToJoint;
    private boolean drawBoundingVolume, culled, visible = true;
    private boolean[] tangents;

    public Mesh()
    {
    }

    public Mesh(String name)
    {
        this.name = name;
    }

    public Array<GeometryData> getGeometries()
    {
        return geometries;
    }

    public void setGeometries(Array<GeometryData> geometries)
    {
        this.geometries = geometries == null ? new Array<>() : geometries;
    }

    public int getNumGeometries()
    {
        return geometries.size();
    }

    public void addGeometry(GeometryData geometry)
    {
        geometries.add(geometry);
    }

    public Array<Mesh> getChilds()
    {
        return childs;
    }

    public int getNumChilds()
    {
        return childs.size();
    }

    public void addChild(Mesh child)
    {
        childs.add(child);
    }

    public Mat4x4 getMatrix()
    {
        return matrix;
    }

    public KeyFrame<Transform> getTransforms()
    {
        return transforms;
    }

    public void setTransforms(KeyFrame<Transform> transforms)
    {
        this.transforms = transforms;
    }

    public String getLinkToJoint()
    {
        return linkToJoint;
    }

    public void setLinkToJoint(String joint)
    {
        linkToJoint = joint;
    }

    public boolean isDrawBoundingVolume()
    {
        return drawBoundingVolume;
    }

    public void setDrawBoundingVolume(boolean draw)
    {
        drawBoundingVolume = draw;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setCulled(boolean culled)
    {
        this.culled = culled;
    }

    /** Which geometries compute tangents: kept, nothing is computed. */
    public void useTangents(boolean[] enabled)
    {
        tangents = enabled;
    }

    public void onAnimationChanged()
    {
    }

    /** A copy with its own geometries and vertex arrays, and copies of its children. */
    Mesh copy()
    {
        Mesh copy = new Mesh(name);
        for (GeometryData g : geometries) copy.geometries.add(g.with(g.getVertices() == null ? null : g.getVertices().copy()));
        for (Mesh child : childs) copy.childs.add(child.copy());
        copy.matrix.set(matrix);
        copy.transforms = transforms;
        copy.linkToJoint = linkToJoint;
        copy.drawBoundingVolume = drawBoundingVolume;
        copy.visible = visible;
        copy.tangents = tangents;
        return copy;
    }

    public void destroy(Object gl)
    {
        destroy();
    }

    public void destroy()
    {
        geometries.clear();
        for (Mesh child : childs) child.destroy();
        childs.clear();
    }

    /** The box around this mesh's positions and its children's, or null when there is none. */
    public IVolume<?> getVolume(int options)
    {
        Model holder = new Model(null);
        holder.addMesh(0, this);
        return holder.getVolume(options);
    }
}
