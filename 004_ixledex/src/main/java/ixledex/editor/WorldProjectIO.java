/*
 * Reads and writes the world-project document, which holds only the project's XML version number.
 * writeTo picks an XML or JSON tag writer from a format name and emits a world_project element
 * containing one xml_version element whose value attribute carries the number. read picks a parser
 * from the stream path, and the inner WorldProjectParser stores that value back into the project's
 * version info. Tag names that are not ProjectTag constants map to null.
 */
package ixledex.editor;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;

import java.io.IOException;
import java.io.OutputStream;

final class WorldProjectIO {
   /**
    * These names select the format in both directions: writeTo needs an exact match, while read
    * checks only a lowercase path suffix.
    */
   private static String XML_FILE = "worldproject.xml";
   private static String JSON_FILE = "worldproject.json";
   private final Project model;

   public WorldProjectIO(Project model) {
      this.model = model;
   }

   public final void writeTo(OutputStream s, String fileName) throws IOException {
      Object writer;
      if (XML_FILE.equals(fileName)) {
         writer = new XmlWriter(s);
      } else {
         if (!JSON_FILE.equals(fileName)) {
            // Thrown before any writer is created, so nothing is written and nothing needs
            // closing.
            throw new IllegalArgumentException("Bad format: " + fileName);
         }

         writer = new JsonWriter(s);
      }

      try {
         // The writer is closed in the finally block even when writing fails part way.
         writeTags((ITagWriter)writer, this.model);
      } finally {
         ((ITagWriter)writer).close();
      }

   }

   private static void writeTags(ITagWriter writer, Project model) throws IOException {
      writer.writeTag(WorldProjectIO.ProjectTag.world_project);
      writer.writeTag(WorldProjectIO.ProjectTag.xml_version);
      writer.writeTagAttribute(WorldProjectIO.TagAttribute.value, TagUtil.writeInt(model.getVersionInfo().getXmlVersion()));
      // The first endTag closes xml_version and the second closes world_project; for a version of
      // 3, the output is a world_project element wrapping an xml_version element whose value
      // attribute is 3.
      writer.endTag();
      writer.endTag();
   }

   public final synchronized void read(Stream stream) throws IOException {
      WorldProjectIO.WorldProjectParser parser = new WorldProjectIO.WorldProjectParser();

      try {
         // Lowercasing makes a path ending in WorldProject.JSON parse as JSON; any path not ending
         // in worldproject.json, including the prefixed XML name, goes to the XML parser.
         if (stream.getPath().toLowerCase().endsWith(JSON_FILE)) {
            JsonTagParser.parse(parser, stream.open());
         } else {
            XmlTagParser.parse(parser, stream.open());
         }
      } finally {
         // The stream is closed even when parsing throws.
         stream.close();
      }

   }

   static enum RootTag {
      root;

      private static WorldProjectIO.RootTag fromName(String name) {
         try {
            // valueOf throws for an unknown name and for null; catching the exception turns both
            // cases into a null result.
            return valueOf(name);
         } catch (Throwable e) {
            return null;
         }
      }
   }

   static enum ProjectTag {
      world_project,
      xml_version;

      static WorldProjectIO.ProjectTag fromName(String name) {
         try {
            return valueOf(name);
         } catch (Throwable e) {
            return null;
         }
      }
   }

   static enum TagAttribute {
      id,
      type,
      item,
      num,
      name,
      value;
   }

   private final class WorldProjectParser implements ITagParser<WorldProjectIO.ProjectTag, WorldProjectIO.TagAttribute> {
      /**
       * Points at the enclosing WorldProjectIO so parsed values can be written into its project
       * model.
       */
      private WorldProjectIO owner;

      private WorldProjectParser() {
         this.owner = WorldProjectIO.this;
      }

      private WorldProjectIO.ProjectTag tagFromName(String name) {
         return WorldProjectIO.ProjectTag.fromName(name);
      }

      public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
         // Lists TagAttribute as the single attribute enum for this parser.
         return new Class[]{WorldProjectIO.TagAttribute.class};
      }

      private void applyTagAttributes(WorldProjectIO.ProjectTag tag, ITagParser.TagAttributes<WorldProjectIO.ProjectTag, WorldProjectIO.TagAttribute> attrs) {
         switch(tag) {
         case xml_version:
            // Sets the version exactly as parseTag does.
            this.owner.model.getVersionInfo().setXmlVersion(ParserUtils.parseInt(attrs.getAttribValueAsString(WorldProjectIO.TagAttribute.value)));
         default:
         }
      }

      private void parseStart() {
      }

      private void parseReset() {
      }

      public final void parseEnd() {
      }

      public final void parseTagEnd(WorldProjectIO.ProjectTag tag, ITagParser.TagAttributes<WorldProjectIO.ProjectTag, WorldProjectIO.TagAttribute> attrs) {
      }

      public final void parseTagContains(WorldProjectIO.ProjectTag tag, ITagParser.TagContains text) {
      }

      public final void parseTag(WorldProjectIO.ProjectTag tag, ITagParser.TagAttributes<WorldProjectIO.ProjectTag, WorldProjectIO.TagAttribute> attrs) {
         switch(tag) {
         case xml_version:
            // Only xml_version carries data; world_project and any other tag fall through to the
            // empty default. The value attribute is read as a string and converted with
            // ParserUtils.parseInt.
            this.owner.model.getVersionInfo().setXmlVersion(ParserUtils.parseInt(attrs.getAttribValueAsString(WorldProjectIO.TagAttribute.value)));
         default:
         }
      }

      /**
       * Returns null for names that are not ProjectTag constants.
       */
      public final WorldProjectIO.ProjectTag getTag(String name) {
         return this.tagFromName(name);
      }
   }
}
