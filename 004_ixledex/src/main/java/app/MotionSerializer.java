/*
 * Motion assets travel as their name alone: BaseSerializer.getAttributes stores the result of
 * toAttributeValue under the value attribute, and alloc resolves that name through the repository
 * passed to the constructor. With no fields declared, the asset content itself is not written by
 * this serializer.
 */
package app;

import com.ixledex.serialize.api.Serializer;

import java.util.Map;

/**
 * Serializes a motion asset by its asset name.
 */
public final class MotionSerializer extends BaseSerializer<BaseMotionAsset> {
    private final AssetRepository registry;

    public MotionSerializer(final AssetRepository registry) {
        this.registry = registry;
    }

    @Override
    public final Class<BaseMotionAsset> getSerializeClass() {
        return BaseMotionAsset.class;
    }

    @Override
    public final String getSerializeType() {
        return "Motion";
    }

    private BaseMotionAsset fromAttributes(Map<String, String> attribMap) {
        String name = attribMap.get(Serializer.Attrib.value.name());
        return registry.getMotionAsset(name);
    }

    @Override
    protected final String toAttributeValue(BaseMotionAsset value) {
        return value.getAssetName();
    }

    @Override
    public final Object alloc(Map attribs, Serializer.IFieldAccess fieldAccess, String declaredType) throws Exception {
        // A missing value attribute yields a null name, which is passed on to getMotionAsset as
        // is.
        String assetname = (String) attribs.get(Serializer.Attrib.value.name());
        return registry.getMotionAsset(assetname);
    }
}
