/*
 * Turns GeometryData into one attribute, the face count, and two array fields: face vertex indices
 * flattened three per face into an int array, and the vertex positions as raw floats. Reading goes
 * the other way: alloc parses the count and returns geometry with a Faces sized for it and empty
 * vertex data, then setField copies indices into those faces and replaces the positions. Because
 * setField loops over the allocated face count, alloc must run before faces are written.
 */
package app;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.TagUtil;
import com.ixledex.math.Vec3Array;
import com.ixledex.model.FaceData;
import com.ixledex.model.Faces;
import com.ixledex.model.GeometryData;
import com.ixledex.model.VertexData;
import com.ixledex.serialize.api.ISerializer;
import com.ixledex.serialize.api.Serializer;

import java.util.HashMap;
import java.util.Map;

/**
 * Serializes geometry data: the face count as attribute, face indices and vertex positions as fields.
 */
public final class GeometryDataSerializer implements ISerializer<GeometryData> {

    /**
     * Field names; getFieldName and getFieldType must keep faces at index 0 (int[]) and vertices
     * at index 1 (float[]) so name and type agree.
     */
    private static final class Field {
        /** Face vertex indices, three per face. */
        public static final String faces = "faces";

        /** Raw vertex positions. */
        public static final String vertices = "vertices";
    }

    public Class<GeometryData> getSerializeClass() {
        return GeometryData.class;
    }

    public String getSerializeType() {
        return "GeometryData";
    }

    private GeometryData fromAttributes(Map<String, String> attribMap) {
        String value = attribMap.get(Serializer.Attrib.value.name());
        int count = ParserUtils.parseInt(value);
        // Empty geometry sized for the face count.
        VertexData positionData = new VertexData();
        Faces faces = new Faces(count);
        FaceData faceData = new FaceData(faces, positionData);
        return new GeometryData(faceData, -1);
    }

    private Map<String, String> toAttributes(GeometryData block) {
        int count = block.getFaceData().faces.getNumFaces();
        Map<String, String> attribMap = new HashMap<String, String>();
        attribMap.put(Serializer.Attrib.value.name(), TagUtil.writeInt(count));
        return attribMap;
    }

    public int getNumFields() {
        return 2;
    }

    /**
     * Only indices 0 and 1 exist, matching getNumFields returning 2; any other index throws.
     */
    public String getFieldName(int index) {
        switch (index) {
            case 0:
                return Field.faces;
            case 1:
                return Field.vertices;
            default:
                throw new IllegalStateException();
        }
    }

    public Class<?> getFieldType(int index) {
        switch (index) {
            case 0:
                return int[].class;
            case 1:
                return float[].class;
            default:
                throw new IllegalStateException();
        }
    }

    private Object readField(GeometryData data, String name) {
        // A name other than the two fields keeps index -1 and reaches the default branch, so
        // readField returns null and writeField returns false.
        int index = -1;
        switch (name) {
            case Field.faces:
                index = 0;
                break;
            case Field.vertices:
                index = 1;
                break;
        }
        switch (index) {
            case 0: {
                final Faces faces = data.getFaceData().faces;
                final int count = faces.getNumFaces();
                final int[] indices = new int[3 * count];
                final int[] currentFace = new int[3];
                for (int i = 0; i < count; ++i) {
                    faces.get(i, currentFace);
                    System.arraycopy(currentFace, 0, indices, 3 * i, 3);
                }
                return indices;
            }
            case 1:
                return data.getVertices().positions.raw();
            default:
                return null;
        }
    }

    public boolean isDefaultValue(String fieldId, Object value) {
        return false;
    }

    private boolean writeField(GeometryData data, String name, Object value) {
        int index = -1;
        switch (name) {
            case Field.faces:
                index = 0;
                break;
            case Field.vertices:
                index = 1;
                break;
        }
        switch (index) {
            case 0: {
                final int[] indices = (int[]) value;
                final int[] currentFace = new int[3];
                final Faces faces = data.getFaceData().faces;
                final int count = faces.getNumFaces();
                for (int i = 0; i < count; ++i) {
                    System.arraycopy(indices, 3 * i, currentFace, 0, 3);
                    faces.set(i, currentFace);
                }
                break;
            }
            case 1: {
                final float[] vertices = (float[]) value;
                data.getVertices().positions = new Vec3Array(vertices);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    /**
     * Fields can be enabled but never disabled; both always report active.
     */
    public void setFieldActive(String name, boolean enable) {
        if (!enable) {
            throw new UnsupportedOperationException();
        }
    }

    public boolean isFieldActive(String name) {
        return true;
    }

    /**
     * Writes into the Faces built by alloc, so the face count comes from the count attribute, not
     * from the array: the loop reads indices[3i..3i+2] for each face i, and an array shorter than
     * three times the count makes arraycopy throw. With count 2, indices {0,1,2,2,1,3} set face 0
     * to 0,1,2 and face 1 to 2,1,3.
     */
    public boolean setField(GeometryData obj, String name, Object value) throws Exception {
        switch (name) {
            case Field.faces: {
                final int[] indices = (int[]) value;
                final int[] currentFace = new int[3];
                final Faces faces = obj.getFaceData().faces;
                final int count = faces.getNumFaces();
                for (int i = 0; i < count; ++i) {
                    System.arraycopy(indices, 3 * i, currentFace, 0, 3);
                    faces.set(i, currentFace);
                }
                return true;
            }
            case Field.vertices: {
                final float[] vertices = (float[]) value;
                // Positions are replaced by a new Vec3Array built from the floats rather than
                // written into the existing one.
                obj.getVertices().positions = new Vec3Array(vertices);
                return true;
            }
            // Unknown names return false and leave the object untouched.
            default:
                return false;
        }
    }

    /**
     * Flattens each face's three indices into consecutive slots, face i at offsets 3i to 3i+2, so
     * two faces give six ints; currentFace is the buffer Faces.get fills for each face.
     */
    public Object getField(GeometryData obj, String name) {
        switch (name) {
            case Field.faces: {
                final Faces faces = obj.getFaceData().faces;
                final int count = faces.getNumFaces();
                final int[] indices = new int[3 * count];
                final int[] currentFace = new int[3];
                for (int i = 0; i < count; ++i) {
                    faces.get(i, currentFace);
                    System.arraycopy(currentFace, 0, indices, 3 * i, 3);
                }
                return indices;
            }
            case Field.vertices:
                return obj.getVertices().positions.raw();
            default:
                return null;
        }
    }

    /**
     * The face count is the only attribute, written under the value name; alloc parses it to size
     * the faces before setField runs.
     */
    public Map getAttributes(GeometryData instance) {
        int count = instance.getFaceData().faces.getNumFaces();
        Map<String, String> attribMap = new HashMap<String, String>();
        attribMap.put(Serializer.Attrib.value.name(), TagUtil.writeInt(count));
        return attribMap;
    }

    /**
     * Builds geometry with empty vertex data and as many faces as the count attribute says; the
     * field values are filled in afterwards through setField.
     */
    public Object alloc(Map attribs, Serializer.IFieldAccess fieldAccess, String declaredType) throws Exception {
        final String value = (String) attribs.get(Serializer.Attrib.value.name());
        final int count = ParserUtils.parseInt(value);
        // Empty geometry sized for the face count.
        final VertexData positionData = new VertexData();
        final Faces faces = new Faces(count);
        final FaceData faceData = new FaceData(faces, positionData);
        return new GeometryData(faceData, -1);
    }
}
