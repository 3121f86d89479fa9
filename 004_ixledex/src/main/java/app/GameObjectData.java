/*
 * Holds the saved form of one scene object and moves it between a SceneNode, a tag writer and a
 * tag parser. The saved form is an id, a name, parent and prototype ids, an optional local
 * transform, an optional active flag and a list of component states. loadFrom fills it from a live
 * node, and write emits a gameObject tag whose optional children are left out when they hold the
 * -1 or null defaults. GameObjectTagParser rebuilds instances from those tags, adds each to
 * parsedObjects and routes field tags through a serializer context onto which each component
 * pushes itself. References to other objects inside fields are queued as actions and resolved only
 * in parseEnd, once every object in the document has been parsed, by matching hashes against
 * parsedObjects.
 */
package app;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Transform;
import com.ixledex.serialize.TransformRW;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Ordered by name, then by hash, so sorting an array of these gives a fixed order for writing.
 */
public final class GameObjectData implements Comparable {
   private int hash;
   private String name;
   /**
    * parentHash and extendHash hold the parent's and prototype's ids, or -1 when there is none;
    * write emits no tag for -1.
    */
   private int parentHash;
   private int extendHash;
   /**
    * Null when the node keeps its default transform; write then skips the transform tag.
    */
   private Transform transform;
   /**
    * Null means the active state is inherited; only a non-null value is written, or set back when
    * an active tag is read.
    */
   private Boolean active;
   private AssetMeta[] components;
   /**
    * The node that id references to this object resolve to; see getOrCreateSource.
    */
   private SceneNode sourceObject;

   // Maps class names from legacy packages to their current packages
   private static String remapLegacyPackage(String className) {
      // The more specific prefixes are replaced first: "legacyvendor.tool.asset.gameobject.Foo"
      // becomes "ixledex.assetrepo.gameobject.Foo", whereas running the "legacyvendor.tool.asset."
      // replacement first would turn it into "ixledex.assetrepo.asset.gameobject.Foo".
      return className.replace("legacyvendor.tool.asset.gameobject.", "ixledex.assetrepo.gameobject.").replace("legacyvendor.tool.asset.", "ixledex.assetrepo.asset.").replace("legacyvendor.tool.repo.", "ixledex.assetrepo.").replace("legacyvendor.gamekit.", "com.ixledex.gamekit.");
   }

   /**
    * -1 marks all three ids as unset, the same value write tests before emitting parentHash and
    * extendHash.
    */
   GameObjectData() {
      this.hash = -1;
      this.parentHash = -1;
      this.extendHash = -1;
   }

   final void loadFrom(SceneNode node) {
      SceneNode parent = node.getParentNode();
      SceneNode prototype = node.getPrototype();
      // A missing parent or prototype is recorded as -1.
      int parentId = parent == null ? -1 : parent.getId();
      int prototypeId = prototype == null ? -1 : prototype.getId();
      ComponentDescriptor[] sources = node.getDescriptorArray();
      AssetMeta[] states = new AssetMeta[sources.length];

      // Each descriptor saves into a fresh AssetMeta, so states lines up with the descriptor array
      // index for index.
      for(int i = 0; i < sources.length; ++i) {
         AssetMeta state = new AssetMeta();
         sources[i].saveState(state);
         states[i] = state;
      }

      this.hash = node.getId();
      this.name = node.getName2();
      this.parentHash = parentId;
      this.extendHash = prototypeId;
      // Only a non-default transform is copied; otherwise null is kept so no transform is written.
      this.transform = !node.hasDefaultTransform() ? node.copyLocalTransform(new Transform()) : null;
      // Only an explicitly set active state is stored; an inherited one stays null.
      this.active = !node.inheritsActive() ? node.isActive() : null;
      this.components = states;
   }

   private int compareIdentity(GameObjectData other) {
      // name must be non-null or String.compareTo throws NullPointerException; equal names fall
      // back to comparing the hashes.
      int result = this.name.compareTo(other.name);
      if(result != 0) {
         return result;
      } else {
         return MathFunc.compare(this.hash, other.hash);
      }
   }

   @Override
   public final int compareTo(Object o) {
      // Throws ClassCastException when compared with anything other than GameObjectData.
      GameObjectData other = (GameObjectData)o;
      return this.compareIdentity(other);
   }

   public final int getHash() {
      return this.hash;
   }

   public final String getName() {
      return this.name;
   }

   public final int getParentHash() {
      return this.parentHash;
   }

   public final int getExtendHash() {
      return this.extendHash;
   }

   public final Transform getTransform() {
      return this.transform;
   }

   public final Boolean getActive() {
      return this.active;
   }

   public final AssetMeta[] getComponents() {
      return this.components;
   }

   private void setHash(int hash) {
      this.hash = hash;
   }

   private void setName(String name) {
      this.name = name;
   }

   private void setParentHash(int parentHash) {
      this.parentHash = parentHash;
   }

   private void setExtendHash(int extendHash) {
      this.extendHash = extendHash;
   }

   private void setTransform(Transform transform) {
      this.transform = transform;
   }

   private void setActive(Boolean active) {
      this.active = active;
   }

   private void setComponents(AssetMeta[] components) {
      this.components = components;
   }

   /**
    * Returns the same node on every call, so all references resolved to this object's hash share
    * one SceneNode; the node is created empty and nothing is copied into it here.
    */
   final SceneNode getOrCreateSource() {
      if(this.sourceObject == null) {
         this.sourceObject = new SceneNode();
      }

      return this.sourceObject;
   }

   /**
    * Emits a gameObject element with the name as an attribute, a hash child that is always
    * present, the optional children, then one component element per entry, and closes it with
    * endTag.
    */
   public static void write(ITagWriter writer, AssetRepository settings, GameObjectData data) throws IOException {
      writer.writeTag(GameObjectData.ObjectTag.gameObject);
      writer.writeTagAttribute(AssetRepo.AttrName.name, data.name);
      int hash = data.hash;
      writer.writeTag(GameObjectData.ObjectTag.hash);
      // Ids are written as hex strings by TagUtil.writeHexInt and read back by
      // TagUtil.parseHexInt.
      writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeHexInt(hash));
      writer.endTag();
      int parentHash;
      // -1 means no parent, so no tag is written and a reader keeps the constructor's -1.
      if((parentHash = data.parentHash) != -1) {
         writer.writeTag(GameObjectData.ObjectTag.parentHash);
         writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeHexInt(parentHash));
         writer.endTag();
      }

      int extendHash;
      if((extendHash = data.extendHash) != -1) {
         writer.writeTag(GameObjectData.ObjectTag.extendHash);
         writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeHexInt(extendHash));
         writer.endTag();
      }

      Boolean active;
      // A null active flag writes nothing, so after reading it stays null and the state remains
      // inherited.
      if((active = data.active) != null) {
         writer.writeTag(GameObjectData.ObjectTag.active);
         writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeBool(active.booleanValue()));
         writer.endTag();
      }

      Transform transform;
      if((transform = data.transform) != null) {
         TransformRW.writeTransform(writer, transform);
      }

      AssetMeta[] components;
      // components must be non-null; loadFrom and the parser's parseTagEnd both supply an array,
      // which may be empty.
      int count = (components = data.components).length;

      for(int i = 0; i < count; ++i) {
         AssetMeta component = components[i];
         writeComponent(writer, settings, component);
      }

      writer.endTag();
   }

   private static void writeComponent(ITagWriter writer, AssetRepository settings, AssetMeta component) throws IOException {
      String type = component.getLabel();
      int hash = component.getSortKey();
      int extendHash = component.getSortIndex();
      String[] propertyNames;
      // Sorting the property names gives a fixed field order in the output, however AssetMeta
      // returns them.
      Arrays.sort(propertyNames = component.getPropertyNames());
      Serializer serializer = settings.getSerializer();
      // Each component gets a fresh context with a GameObjectSerializer that has no parser;
      // writing goes through toAttributeValue, which needs none, while the parser is read only on
      // the reading path.
      Serializer.Context context = serializer.createContext();
      context.registerSerializable(new GameObjectSerializer(null));
      writer.writeTag(GameObjectData.ObjectTag.component);
      writer.writeTagAttribute(AssetRepo.AttrName.type, type);
      // A sort key or sort index of -1 means none, so that child element is omitted.
      if(hash != -1) {
         writer.writeTag(GameObjectData.ObjectTag.hash);
         writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeHexInt(hash));
         writer.endTag();
      }

      if(extendHash != -1) {
         writer.writeTag(GameObjectData.ObjectTag.extendHash);
         writer.writeTagAttribute(AssetRepo.AttrName.value, TagUtil.writeHexInt(extendHash));
         writer.endTag();
      }

      String[] names;
      int count = (names = propertyNames).length;

      for(int i = 0; i < count; ++i) {
         String propertyName = names[i];
         Object value;
         // Null property values are skipped, so after reading such a property is simply absent.
         if((value = component.getProperty(propertyName)) != null) {
            writer.writeTag(GameObjectData.ObjectTag.field);
            writer.writeTagAttribute(AssetRepo.AttrName.name, propertyName);
            serializer.write(context, writer, value);
            writer.endTag();
         }
      }

      writer.endTag();
   }

   /**
    * Serializes SceneNode field values under the type name GameObject as the node's hex id; when
    * reading, it records the id and defers the lookup.
    */
   protected static final class GameObjectSerializer extends BaseSerializer {
      private final GameObjectData.GameObjectTagParser parser;

      GameObjectSerializer(GameObjectData.GameObjectTagParser parser) {
         this.parser = parser;
      }

      public final Class<SceneNode> getSerializeClass() {
         return SceneNode.class;
      }

      public final String getSerializeType() {
         return "GameObject";
      }

      private SceneNode readReference(Map<String, String> attributes, Serializer.IFieldAccess access, String fieldName) {
         int hash = TagUtil.parseHexInt(attributes.get(Serializer.Attrib.value.name()));
         this.parser.pendingActions.add(() -> resolveReference(hash, access, fieldName));
         return null;
      }

      private String toHashString(SceneNode node) {
         return TagUtil.writeHexInt(node.getId());
      }

      @Override
      protected final String toAttributeValue(Object o) {
         // The value must be a SceneNode, otherwise the cast throws ClassCastException.
         SceneNode node = (SceneNode)o;
         return this.toHashString(node);
      }

      // References are resolved once all game objects have been parsed
      public final Object alloc(Map attributes, Serializer.IFieldAccess access, String fieldName) throws Exception {
         // The lambda captures the hash, the field access and the field name so the field can be
         // set after parsing; null is returned as the placeholder until then.
         int hash = TagUtil.parseHexInt((String) attributes.get(Serializer.Attrib.value.name()));
         this.parser.pendingActions.add(() -> resolveReference(hash, access, fieldName));
         return null;
      }

      /**
       * Searches parsedObjects linearly, so with duplicate hashes the first parsed object wins; an
       * unknown hash throws RuntimeException, which aborts parseEnd.
       */
      private void resolveReference(int hash, Serializer.IFieldAccess access, String fieldName) {
         GameObjectData found = null;
         for(GameObjectData candidate : this.parser.parsedObjects) {
            if(candidate.getHash() == hash) {
               found = candidate;
               break;
            }
         }

         if(found == null) {
            throw new RuntimeException();
         } else {
            // The field receives the matched object's source node, not the GameObjectData itself.
            access.setField(fieldName, found.getOrCreateSource());
         }
      }
   }

   /**
    * Builds GameObjectData instances from tag events; current and currentComponent track the
    * element being read, and components collects the current object's components.
    */
   static final class GameObjectTagParser implements ITagParser<GameObjectData.ObjectTag, Enum<?>> {
      private final AssetRepository env;
      /**
       * Deferred reference resolutions, run in queue order and then cleared by parseEnd.
       */
      private final Array<Runnable> pendingActions = new Array();
      /**
       * Every parsed object in document order; read by resolveReference and by the level parser.
       */
      final Array<GameObjectData> parsedObjects = new Array();
      private GameObjectData current;
      private final Array<AssetMeta> components = new Array();
      private AssetMeta currentComponent;
      private final Serializer.Context serializerContext;

      public GameObjectTagParser(AssetRepository env) {
         this.env = env;
         // One context serves the whole document, so the pushes and pops made by component and
         // field tags must stay balanced.
         this.serializerContext = env.getSerializer().createContext();
         this.serializerContext.registerSerializable(new GameObjectData.GameObjectSerializer(this));
         // The mapper returns a class only when remapLegacyPackage changed the name and the new
         // name loads; in every other case it returns null.
         this.serializerContext.registerClassMapper(className -> {
            String remapped;
            if(!(remapped = remapLegacyPackage(className)).equals(className)) {
               try {
                  return ParserUtils.forName(remapped);
               } catch (ClassNotFoundException e) {
                  return null;
               }
            }
            return null;
         });
      }

      private GameObjectData.ObjectTag toTag(String name) {
         return GameObjectData.ObjectTag.parse(name);
      }

      public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
         return new Class[]{Serializer.Attrib.class, AssetRepo.AttrName.class};
      }

      private void onTagStart(GameObjectData.ObjectTag tag, ITagParser.TagAttributes<GameObjectData.ObjectTag, Enum<?>> attributes) {
         switch(tag) {
         case gameObject: {
            String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            attributes.setSubTagParser(new TransformRW());
            this.current = new GameObjectData();
            this.current.name = name;
            this.components.clear();
            this.parsedObjects.add(this.current);
            return;
         }
         case component: {
            String type = remapLegacyPackage(attributes.getAttribValueAsString(AssetRepo.AttrName.type));
            AssetMeta component = new AssetMeta();
            component.setLabel(type);
            this.components.add(component);
            this.serializerContext.pushObject(component);
            this.serializerContext.pushField(new ComponentFieldAccess(this, component));
            this.currentComponent = component;
            return;
         }
         case hash: {
            int hash = TagUtil.parseHexInt(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
            switch(attributes.getTagAt(1)) {
            case gameObject:
               this.current.hash = hash;
               return;
            case component:
               this.currentComponent.setSortKey(hash);
               return;
            default:
               throw new IllegalStateException();
            }
         }
         case parentHash: {
            int hash = TagUtil.parseHexInt(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
            this.current.parentHash = hash;
            return;
         }
         case extendHash: {
            int hash = TagUtil.parseHexInt(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
            switch(attributes.getTagAt(1)) {
            case gameObject:
               this.current.extendHash = hash;
               return;
            case component:
               this.currentComponent.setSortIndex(hash);
               return;
            default:
               throw new IllegalStateException();
            }
         }
         case active:
            switch(attributes.getTagAt(1)) {
            case gameObject:
               boolean active = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
               this.current.active = Boolean.valueOf(active);
               return;
            default:
               return;
            }
         case field:
            this.env.getSerializer().parseField(this.serializerContext, attributes);
            break;
         default:
            break;
         }
      }

      private void reset() {
      }

      private void onTagEnd(GameObjectData.ObjectTag tag, ITagParser.TagAttributes<GameObjectData.ObjectTag, Enum<?>> attributes) {
         switch(tag) {
         case gameObject:
            Transform transform = ((TransformRW)attributes.getSubTagParser()).get();
            this.current.transform = transform;
            this.current = null;
            return;
         case component:
            AssetMeta[] componentArray = new AssetMeta[this.components.size()];
            this.components.toArray(componentArray);
            this.current.components = componentArray;
            // The component pushed its object and field access: pop one here, falls through for the other
            this.serializerContext.pop();
         case field:
            this.serializerContext.pop();
            break;
         default:
            break;
         }

      }

      /**
       * Resolves references only now, when every object is in parsedObjects, so a field may point
       * to an object defined later in the file; clearing afterwards keeps a second call from
       * running the actions again.
       */
      public final void parseEnd() {
         Iterator<Runnable> iterator = this.pendingActions.iterator();

         while(iterator.hasNext()) {
            Runnable action = iterator.next();
            action.run();
         }

         this.pendingActions.clear();
      }

      public final void parseTagEnd(Enum tagEnum, ITagParser.TagAttributes attributes) {
         GameObjectData.ObjectTag tag = (GameObjectData.ObjectTag)tagEnum;
         GameObjectData.GameObjectTagParser parser = this;
         switch(tag) {
         case gameObject:
            Transform transform = ((TransformRW) attributes.getSubTagParser()).get();
            parser.current.transform = transform;
            // An object with no component tags gets an empty array, so write can read its length.
            if(parser.current.components == null) {
               parser.current.components = new AssetMeta[0];
            }
            parser.current = null;
            return;
         case component:
            // The array is rebuilt at every component end, so after the last one it holds all of
            // the object's components; three components give arrays of length 1, 2 and then 3.
            AssetMeta[] componentArray = new AssetMeta[parser.components.size()];
            parser.components.toArray(componentArray);
            parser.current.components = componentArray;
            // The component pushed its object and field access: pop one here, falls through for the other
            parser.serializerContext.pop();
         case field:
            // A field end pops a single entry from the context.
            parser.serializerContext.pop();
            break;
         default:
            break;
         }
      }

      public final void parseTagContains(Enum tagEnum, ITagParser.TagContains contains) {
      }

      public final void parseTag(Enum tagEnum, ITagParser.TagAttributes attributes) {
         GameObjectData.ObjectTag tag = (GameObjectData.ObjectTag)tagEnum;
         GameObjectData.GameObjectTagParser parser = this;
         switch(tag) {
         case gameObject: {
            String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            // A TransformRW sub-parser reads the nested transform tags; its result is collected
            // when the gameObject tag ends.
            attributes.setSubTagParser(new TransformRW());
            parser.current = new GameObjectData();
            parser.current.name = name;
            // Clearing here keeps one object's components from carrying over into the next; the
            // list is copied into current.components at each component end.
            parser.components.clear();
            parser.parsedObjects.add(parser.current);
            return;
         }
         case component: {
            String type = remapLegacyPackage(attributes.getAttribValueAsString(AssetRepo.AttrName.type));
            AssetMeta component = new AssetMeta();
            component.setLabel(type);
            parser.components.add(component);
            // Two entries are pushed per component and matched by the two pops at its end tag; the
            // field access sends parsed field values into this component's properties.
            parser.serializerContext.pushObject(component);
            parser.serializerContext.pushField(new ComponentFieldAccess(parser, component));
            parser.currentComponent = component;
            return;
         }
         case hash: {
            int hash = TagUtil.parseHexInt(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
            // The tag returned by getTagAt(1) decides whether the hash belongs to the object or
            // the component; any other tag throws IllegalStateException.
            switch((GameObjectData.ObjectTag)attributes.getTagAt(1)) {
            case gameObject:
               parser.current.hash = hash;
               return;
            case component:
               parser.currentComponent.setSortKey(hash);
               return;
            default:
               throw new IllegalStateException();
            }
         }
         case parentHash: {
            // A parentHash is always assigned to the current object, whatever tag encloses it.
            int hash = TagUtil.parseHexInt(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
            parser.current.parentHash = hash;
            return;
         }
         case extendHash: {
            int hash = TagUtil.parseHexInt(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
            switch((GameObjectData.ObjectTag)attributes.getTagAt(1)) {
            case gameObject:
               parser.current.extendHash = hash;
               return;
            case component:
               parser.currentComponent.setSortIndex(hash);
               return;
            default:
               throw new IllegalStateException();
            }
         }
         case active:
            // An active tag outside a gameObject is ignored rather than rejected.
            switch((GameObjectData.ObjectTag)attributes.getTagAt(1)) {
            case gameObject:
               boolean active = ParserUtils.parseBool(attributes.getAttribValueAsString(AssetRepo.AttrName.value));
               parser.current.active = Boolean.valueOf(active);
               return;
            default:
               return;
            }
         case field:
            // The field's value is parsed against the shared context, whose top entries belong to
            // the current component.
            parser.env.getSerializer().parseField(parser.serializerContext, attributes);
            break;
         default:
            break;
         }
      }

      public final Enum getTag(String name) {
         return GameObjectData.ObjectTag.parse(name);
      }
   }

   /**
    * Tag names as they appear in the file; a tag is matched only when its text equals a constant
    * name exactly, including case.
    */
   static enum ObjectTag {
      gameObject,
      hash,
      parentHash,
      extendHash,
      active,
      component,
      field;

      /**
       * Unknown or null names give null instead of an exception, because valueOf's failure is
       * caught.
       */
      static GameObjectData.ObjectTag parse(String name) {
         try {
            return valueOf(name);
         } catch (Throwable e) {
            return null;
         }
      }
   }
}
