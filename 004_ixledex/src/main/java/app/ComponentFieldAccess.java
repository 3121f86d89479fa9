/*
 * Lets the serializer read and write named fields of one AssetMeta component: getField returns the
 * component's property of that name, and setField stores a value under that name.
 */
package app;

import com.ixledex.serialize.api.Serializer;

final class ComponentFieldAccess implements Serializer.IFieldAccess {
   private AssetMeta component;
   private GameObjectData.GameObjectTagParser parser;

   ComponentFieldAccess(GameObjectData.GameObjectTagParser parser, AssetMeta component) {
      this.parser = parser;
      this.component = component;
   }

   public final Object getField(String name) {
      return this.component.getProperty(name);
   }

   @Override
   public final void setField(String name, Object value) {
      this.component.setProperty(name, value);
   }
}
