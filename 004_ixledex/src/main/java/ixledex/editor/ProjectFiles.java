/*
 * Locates a project's files in one directory and loads or saves the world project, editor settings
 * and asset repository in JSON or XML. File names are built as name plus a dot plus a base name,
 * with name fixed to "project", so the world project file is project.worldproject.json or
 * project.worldproject.xml. The user file has no prefix. The format is detected again from disk
 * each time isJsonFormat is called.
 */
package ixledex.editor;

import app.AssetRepository;

import com.ixledex.io.Stream;
import com.ixledex.serialize.ModelLibraryIO;

import java.io.File;
import java.io.IOException;

public final class ProjectFiles {
   private final File directory;
   private final String name;

   ProjectFiles(File directory) {
      this.directory = directory;
      this.name = "project";
   }

   @Override
   public final String toString() {
      return this.name;
   }

   public final synchronized boolean isProjectValid() {
      // True only when all three prefixed files exist in the detected format; an empty directory
      // yields JSON names, none of which exist, so the result is false.
      return this.getWorldProjectStream().exists() && this.getEditorSettingsStream().exists() && this.getAssetRepoStream().exists();
   }

   public final File getDirectory() {
      return this.directory;
   }

   public final String getName() {
      return this.name;
   }

   private Stream getAssetRepoStream() {
      return this.streamFor(this.isJsonFormat() ? "assetrepo.json" : "assetrepo.xml");
   }

   public final Stream getWorldProjectStream() {
      return this.streamFor(this.isJsonFormat() ? "worldproject.json" : "worldproject.xml");
   }

   private Stream getEditorSettingsStream() {
      return this.streamFor(this.isJsonFormat() ? "worldeditorsettings.json" : "worldeditorsettings.xml");
   }

   public final Stream getUserStream() {
      // The user file is named without the project prefix, unlike the files built by streamFor.
      return new Stream(this.directory.getAbsolutePath(), this.isJsonFormat() ? "user.json" : "user.xml");
   }

   /** Same as getUserStream. */
   public final Stream getUserFile() {
      return this.getUserStream();
   }

   /**
    * The user's own file (user.json or user.xml): kept out of the version history, so a conversion
    * copies it from the backup.
    */
   public final File getConfigFile() {
      return this.getUserStream().toFile();
   }

   private Stream streamFor(String name) {
      // For example, the base name assetrepo.xml becomes project.assetrepo.xml inside the project
      // directory.
      return new Stream(this.directory.getAbsolutePath(), this.name + "." + name);
   }

   // An existing XML project file selects XML; otherwise JSON is used.
   final boolean isJsonFormat() {
      if (this.streamFor("worldproject.xml").exists()) {
         return false;
      } else {
         if (this.streamFor("worldproject.json").exists()) {
            return true;
         }

         return true;
      }
   }

   private Project readWorldProject(Project project) throws IOException {
      project.worldProjectIO.read(this.getWorldProjectStream());
      return project;
   }

   public final EditorSettings loadEditorSettings(EditorSettings settings) throws IOException {
      EditorSettingsIO io = new EditorSettingsIO(settings);
      io.load(this.getEditorSettingsStream());
      return settings;
   }

   public final AssetRepository loadUserSettings(Project project) throws IOException {
      AssetRepository repo = project.getAssetRepository();
      repo.load(this.name, this.isJsonFormat());
      return repo;
   }

   private void writeWorldProject(Project project) throws IOException {
      Stream s = this.getWorldProjectStream();
      // writeTo accepts only worldproject.xml or worldproject.json as its second argument and
      // throws IllegalArgumentException for anything else, so streamToFormat must yield one of
      // those for this stream.
      project.worldProjectIO.writeTo(s.openOut(), ModelLibraryIO.streamToFormat(s));
   }

   public final void writeEditorSettings(EditorSettings settings) throws IOException {
      Stream s = this.getEditorSettingsStream();
      EditorSettingsIO io = new EditorSettingsIO(settings);
      io.save(s.openOut(), ModelLibraryIO.streamToFormat(s));
   }

   private void writeUserSettings(AssetRepository repository) throws IOException {
      // The location is set before save so that the repository is written under this project's
      // name and currently detected format.
      repository.setLocation(this.name, this.isJsonFormat(), true);
      repository.save();
   }
}
