/*
 * Stores a model asset only as a reference: toAttributeValue puts the asset name into the value
 * attribute that BaseSerializer.getAttributes builds, and alloc reads that name back and returns
 * what getModelAsset finds in the repository given to the constructor. No fields are declared, so
 * reading depends on the repository knowing the name.
 */
package app;

import com.ixledex.serialize.api.Serializer;

import java.util.Map;

public final class ModelSerializer extends BaseSerializer<ModelAsset2> {
    private final AssetRepository registry;

    public ModelSerializer(AssetRepository registry) {
        this.registry = registry;
    }

    public final Class<ModelAsset2> getSerializeClass() {
        return ModelAsset2.class;
    }

    public final String getSerializeType() {
        return "Model";
    }

    private ModelAsset2 fromAttributes(Map<String, String> attribMap) {
        String name = attribMap.get(Serializer.Attrib.value.name());
        return registry.getModelAsset(name);
    }

    @Override
    protected final String toAttributeValue(ModelAsset2 value) {
        return value.getAssetName();
    }

    public final Object alloc(Map attribs, Serializer.IFieldAccess fieldAccess, String declaredType) throws Exception {
        final String assetName = (String) attribs.get(Serializer.Attrib.value.name());
        return registry.getModelAsset(assetName);
    }
}
