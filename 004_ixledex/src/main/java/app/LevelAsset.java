/*
 * Stores a whole scene as a named list of GameObjectData and saves or loads it as one levelAsset
 * document, in JSON when the repository is bundled and in XML otherwise. Building from a
 * SceneGraph calls GameObjectAsset.assignIds on all nodes, converts each node and sorts the
 * result. getObjects passes the stored data to GameObjectAsset.linkNodes to produce nodes again.
 * Loading runs LevelAssetTagParser, which hands every nested tag to a GameObjectTagParser and,
 * when the root tag closes, resolves the deferred references and wraps the parsed objects in a new
 * LevelAsset.
 */
package app;

import ixledex.tool.io.FileUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.util.Array;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Predicate;

public final class LevelAsset {
   private static String xmlFileName = "levelasset.xml";
   private static String jsonFileName = "levelasset.json";
   private final String name;
   private final GameObjectData[] gameObjects;

   public LevelAsset(SceneGraph sceneGraph) {
      this.name = sceneGraph.getName();
      // All nodes are fetched with a null predicate, and assignIds runs on them before any
      // loadFrom reads node, parent or prototype ids.
      Array nodes = sceneGraph.getNodes((Predicate) null);
      GameObjectAsset.assignIds(nodes);
      GameObjectData[] objects = new GameObjectData[nodes.size()];
      int index = 0;

      for(Iterator iterator = nodes.iterator(); iterator.hasNext(); ++index) {
         SceneNode node = (SceneNode)iterator.next();
         GameObjectData data;
         (data = new GameObjectData()).loadFrom(node);
         objects[index] = data;
      }

      // Sorting by name and then hash makes the saved order independent of the graph's iteration
      // order.
      Arrays.sort(objects);
      this.gameObjects = objects;
   }

   /**
    * Used by the parser; the array is kept as given, in document order.
    */
   private LevelAsset(String name, GameObjectData[] gameObjects) {
      this.name = name;
      this.gameObjects = gameObjects;
   }

   public final String getName() {
      return this.name;
   }

   public final SceneNode[] getObjects(AssetRepository settings) {
      return GameObjectAsset.linkNodes(this.gameObjects, settings.getAssetNodes());
   }

   private static Stream streamFor(AssetRepository settings, String name) {
      // The format follows isBundled: a level named "intro" in a repository that is not bundled
      // maps to "intro.levelasset.xml" in the JSON directory.
      return new Stream(settings.getJsonDir().getPath(), name + "." + (settings.isBundled() ? "levelasset.json" : "levelasset.xml"));
   }

   public static void delete(AssetRepository settings, String name) {
      Stream stream = streamFor(settings, name);
      FileUtils.deleteStream(stream);
   }

   public final void save(AssetRepository settings) throws IOException {
      OutputStream out;
      Throwable primary = null;

      try {
         out = streamFor(settings, name).openOut();

         try {
            ITagWriter writer;
            // The format depends on isBundled, the same test that streamFor and load use, so a
            // file is read back with the parser matching the writer that produced it.
            ITagWriter created = settings.isBundled() ? new JsonWriter(out) : new XmlWriter(out);
            writer = created;
            LevelAssetTag rootTag = LevelAsset.LevelAssetTag.levelAsset;
            created.writeTag(rootTag);
            writer.writeTagAttribute(AssetRepo.AttrName.name, name);
            GameObjectData[] objects;
            int count = (objects = gameObjects).length;

            for(int i = 0; i < count; ++i) {
               GameObjectData data = objects[i];
               GameObjectData.write(writer, settings, data);
            }

            writer.endTag();
            // The writer is closed first; the stream itself is closed again in finally.
            writer.close();
         } catch (Throwable e) {
            primary = e;
            throw e;
         } finally {
            if (out != null) {
               // When the body failed, an error from close is attached as suppressed, so the
               // original exception is the one thrown.
               if (primary != null) {
                  try {
                     out.close();
                  } catch (Throwable closeError) {
                     primary.addSuppressed(closeError);
                  }
               } else {
                  out.close();
               }
            }

         }

      } catch (Throwable e) {
         // rethrow passes any Throwable on unchanged, checked ones included, without wrapping it.
         throw rethrow(e);
      }
   }

   public static LevelAsset load(AssetRepository settings, String name) throws IOException {
      Stream stream = streamFor(settings, name);
      LevelAsset.LevelAssetTagParser parser = new LevelAsset.LevelAssetTagParser(settings);

      try {
         if (settings.isBundled()) {
            // The stream is closed in finally whether parsing succeeds or throws.
            JsonTagParser.parse(parser, stream.open());
         } else {
            XmlTagParser.parse(parser, stream.open());
         }
      } finally {
         stream.close();
      }

      // Null if no levelAsset end tag was reached.
      return parser.getResult();
   }

   /**
    * The unchecked cast to T lets a checked exception leave the method without being declared; the
    * RuntimeException return type only lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static enum LevelAssetTag {
      levelAsset;

      /**
       * Unknown or null names give null because the valueOf failure is caught.
       */
      static LevelAssetTag parse(String name) {
         try {
            return valueOf(name);
         } catch (Throwable e) {
            return null;
         }
      }
   }

   /**
    * Handles only the root levelAsset tag and installs a GameObjectTagParser for everything nested
    * inside it.
    */
   static final class LevelAssetTagParser implements ITagParser<LevelAsset.LevelAssetTag, AssetRepo.AttrName> {
      private final AssetRepository env;
      private LevelAsset result;

      LevelAssetTagParser(AssetRepository env) {
         this.env = env;
      }

      private LevelAsset.LevelAssetTag toTag(String name) {
         return LevelAsset.LevelAssetTag.parse(name);
      }

      public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
         return new Class[]{AssetRepo.AttrName.class};
      }

      private void onTagStart(LevelAsset.LevelAssetTag tag, ITagParser.TagAttributes<LevelAsset.LevelAssetTag, AssetRepo.AttrName> attributes) {
         switch(tag) {
         case levelAsset:
            this.result = null;
            attributes.setSubTagParser(new GameObjectData.GameObjectTagParser(this.env));
         default:
         }
      }

      private void reset() {
      }

      private void onTagEnd(LevelAsset.LevelAssetTag tag, ITagParser.TagAttributes<LevelAsset.LevelAssetTag, AssetRepo.AttrName> attributes) {
         switch(tag) {
         case levelAsset:
            String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
            GameObjectData.GameObjectTagParser objectParser;
            (objectParser = (GameObjectData.GameObjectTagParser)attributes.getSubTagParser()).parseEnd();
            GameObjectData[] objects = new GameObjectData[objectParser.parsedObjects.size()];
            objectParser.parsedObjects.toArray(objects);
            this.result = new LevelAsset(name, objects);
         default:
         }
      }

      public final void parseEnd() {
      }

      final LevelAsset getResult() {
         return this.result;
      }

      public final void parseTagEnd(Enum tagEnum, ITagParser.TagAttributes attributes) {
         LevelAsset.LevelAssetTag tag = (LevelAssetTag)tagEnum;
         LevelAsset.LevelAssetTagParser parser = this;
         switch(tag) {
         case levelAsset:
             String name = attributes.getAttribValueAsString(AssetRepo.AttrName.name);
             GameObjectData.GameObjectTagParser objectParser;
             (objectParser = (GameObjectData.GameObjectTagParser)attributes.getSubTagParser()).parseEnd();
             GameObjectData[] objects = new GameObjectData[objectParser.parsedObjects.size()];
             // Loaded objects keep file order and are not sorted again.
             objectParser.parsedObjects.toArray(objects);
             parser.result = new LevelAsset(name, objects);
         default:
         }
      }
      
      public final void parseTagContains(Enum tagEnum, ITagParser.TagContains contains) {

      }

      public final void parseTag(Enum tagEnum, ITagParser.TagAttributes attributes) {
         LevelAsset.LevelAssetTag tag = (LevelAssetTag)tagEnum;
         LevelAsset.LevelAssetTagParser parser = this;
         switch (tag) {
            case levelAsset:
               // result is reset at each root start, so only a root tag that closes produces a
               // LevelAsset.
               parser.result = null;
               attributes.setSubTagParser(new GameObjectData.GameObjectTagParser(parser.env));
            default:
         }
      }

      public final Enum getTag(String name) {
         return LevelAsset.LevelAssetTag.parse(name);
      }
   }
}
