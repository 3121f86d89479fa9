/*
 * Saves and restores the world editor's settings as a tree of named tags in XML or JSON. save
 * picks a writer from a file-name key, opens the root tag, and writeSettings emits nested groups
 * read from the shared EditorSettings. load picks a parser from the stream path and feeds tags to
 * SettingsParser, which writes each recognised tag's attributes back into the same EditorSettings.
 * The two sides agree only through the SettingsTag names and the attribute each tag carries, so a
 * value written under one tag and attribute must be read from that same tag and attribute. Reading
 * the root tag empties the graph maps and selection lists before entries are appended, and the
 * current world is selected only after the whole document has been read.
 */
package ixledex.editor;

import app.CameraController;
import app.TagAttribute;

import ixledex.editor.gl.level.LevelModeController;
import ixledex.editor.ui.screen.editor.PivotMode;
import ixledex.tool.ui.grapheditor.NodeGraph;
import ixledex.tool.ui.widget.QuatField;

import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.TagUtil;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.math.Point;
import com.ixledex.math.Vec2i;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Holds one EditorSettings for its lifetime: every save reads from it and every load writes into
 * it, so a load changes that object in place rather than producing a new settings object.
 */
public final class EditorSettingsIO {
    private final EditorSettings settings;
    /**
     * These two names are used both as the path suffix that load tests and as the exact format key
     * that save accepts; they are not final, so changing either one changes both behaviours at
     * once.
     */
    private static String xmlFileName = "worldeditorsettings.xml";
    private static String jsonFileName = "worldeditorsettings.json";

    public EditorSettingsIO(EditorSettings settings) {
        this.settings = settings;
    }

    /**
     * Chooses the parser from the path, lowercased first so the test ignores case:
     * cfg/WorldEditorSettings.JSON goes to the JSON parser, while anything else, including
     * settings.json, goes to the XML parser. synchronized keeps two loads on this object from
     * interleaving their writes into the settings.
     */
    public final synchronized void load(Stream file) throws IOException {
        // A fresh parser for each load, so curWorldName and currentGraph never carry over from an
        // earlier read.
        SettingsParser parser = new SettingsParser();
        try {
            if (file.getPath().toLowerCase().endsWith(jsonFileName)) {
                JsonTagParser.parse(parser, file.open());
            } else {
                XmlTagParser.parse(parser, file.open());
            }
        } finally {
            // Closing in finally releases the stream even when parsing throws, for example on an
            // unrecognised rotation mode.
            file.close();
        }
    }

    /**
     * extension is compared with the whole file names, not with a suffix: save(out,
     * "worldeditorsettings.json") uses JsonWriter, while save(out, "json") throws
     * IllegalArgumentException before anything is written.
     */
    public final void save(OutputStream file, String extension) throws IOException {
        ITagWriter writer;
        if (xmlFileName.equals(extension)) {
            writer = new XmlWriter(file);
        } else if (jsonFileName.equals(extension)) {
            writer = new JsonWriter(file);
        } else {
            throw new IllegalArgumentException("Bad format: " + extension);
        }
        // The root tag wraps everything writeSettings emits, and it is the tag whose reading
        // resets the lists on load; the writer is closed in finally even if a getter or the writer
        // throws midway.
        try {
            writer.writeTag(SettingsTag.worldeditor_settings);
            writeSettings(writer);
            writer.endTag();
        } finally {
            writer.close();
        }
    }

    /**
     * Writes the groups in a fixed order, each opened with writeTag, given its attributes and
     * closed with endTag. Every writeTag must be matched by exactly one endTag, or the nesting of
     * every following group shifts. The camera and manipulation groups write their type attribute
     * before opening any child tag.
     */
    private void writeSettings(ITagWriter writer)
        throws IOException {
        // The three classpath entries are skipped when null; since the root tag does not reset
        // them on load, a file without them leaves the values already in memory unchanged.
        if (settings.getResourceClasspath() != null) {
            writer.writeTag(SettingsTag.resourceClasspath);
            writer.writeTagAttribute(TagAttribute.value, settings.getResourceClasspath());
            writer.endTag();
        }
        if (settings.getScriptClasspath() != null) {
            writer.writeTag(SettingsTag.scriptClasspath);
            writer.writeTagAttribute(TagAttribute.value, settings.getScriptClasspath());
            writer.endTag();
        }
        if (settings.getScriptSource() != null) {
            writer.writeTag(SettingsTag.scriptPackage);
            writer.writeTagAttribute(TagAttribute.value, settings.getScriptSource());
            writer.endTag();
        }

        // The rotation mode is stored by enum name and read back with valueOf, so renaming a
        // QuatField.Mode constant makes valueOf throw while reading older files.
        writer.writeTag(SettingsTag.rotationInfo);
        writer.writeTagAttribute(TagAttribute.type, settings.getRotationMode().name());
        writer.endTag();

        // guiGL groups the model-import paths and a panels block. The panels tags carry
        // DrawSettings fields, and applyTag reads each field back under the same tag and attribute
        // name.
        EditorSettings.DrawSettings drawSettings = settings.getDrawSettings();
        writer.writeTag(SettingsTag.guiGL);
            writer.writeTag(SettingsTag.modelImport);
                writer.writeTag(SettingsTag.openFolder);
                writer.writeTagAttribute(TagAttribute.value, settings.getResourcePath());
                writer.endTag();
                writer.writeTag(SettingsTag.openFilter);
                writer.writeTagAttribute(TagAttribute.value, settings.getFilter());
                writer.endTag();
            writer.endTag();
            writer.writeTag(SettingsTag.panels);
                // leftWidth holds drawSettings.lightIndex and rightWidth holds shadowLightIndex as
                // ints; leftVisible and rightVisible hold depthTest and cullBackFaces.
                writer.writeTag(SettingsTag.leftWidth);
                writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(drawSettings.lightIndex));
                writer.endTag();
                writer.writeTag(SettingsTag.leftVisible);
                writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(drawSettings.depthTest));
                writer.endTag();
                writer.writeTag(SettingsTag.rightWidth);
                writer.writeTagAttribute(TagAttribute.value, TagUtil.writeInt(drawSettings.shadowLightIndex));
                writer.endTag();
                writer.writeTag(SettingsTag.rightVisible);
                writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(drawSettings.cullBackFaces));
                writer.endTag();
                // Each panel tag packs one float and two booleans into weightY, minimized and
                // autoMinimize. For worldPanel these are alphaCutoff, wireframe and blendEnabled,
                // and the matching case in applyTag must read each field from the same attribute.
                writer.writeTag(SettingsTag.worldPanel);
                writer.writeTagAttribute(TagAttribute.weightY, TagUtil.writeFloat(drawSettings.alphaCutoff));
                writer.writeTagAttribute(
                        TagAttribute.minimized, TagUtil.writeBool(drawSettings.wireframe));
                writer.writeTagAttribute(
                        TagAttribute.autoMinimize,
                        TagUtil.writeBool(drawSettings.blendEnabled));
                writer.endTag();
                // The same three-attribute layout carries ambientStrength, fogEnabled and
                // specularEnabled here, then pointSize, lineSmooth and stencilTest under
                // inspectorPanel.
                writer.writeTag(SettingsTag.assetsPanel);
                writer.writeTagAttribute(TagAttribute.weightY, TagUtil.writeFloat(drawSettings.ambientStrength));
                writer.writeTagAttribute(
                        TagAttribute.minimized, TagUtil.writeBool(drawSettings.fogEnabled));
                writer.writeTagAttribute(
                        TagAttribute.autoMinimize,
                        TagUtil.writeBool(drawSettings.specularEnabled));
                writer.endTag();
                writer.writeTag(SettingsTag.inspectorPanel);
                writer.writeTagAttribute(TagAttribute.weightY, TagUtil.writeFloat(drawSettings.pointSize));
                writer.writeTagAttribute(
                        TagAttribute.minimized, TagUtil.writeBool(drawSettings.lineSmooth));
                writer.writeTagAttribute(
                        TagAttribute.autoMinimize,
                        TagUtil.writeBool(drawSettings.stencilTest));
                writer.endTag();
                // optionsPanel carries bias, depthMask and colorWrite, and versioningPanel carries
                // offset, mipmaps and textureFiltering.
                writer.writeTag(SettingsTag.optionsPanel);
                writer.writeTagAttribute(TagAttribute.weightY, TagUtil.writeFloat(drawSettings.bias));
                writer.writeTagAttribute(TagAttribute.minimized, TagUtil.writeBool(drawSettings.depthMask));
                writer.writeTagAttribute(TagAttribute.autoMinimize,
                        TagUtil.writeBool(drawSettings.colorWrite));
                writer.endTag();
                writer.writeTag(SettingsTag.versioningPanel);
                writer.writeTagAttribute(TagAttribute.weightY, TagUtil.writeFloat(drawSettings.offset));
                writer.writeTagAttribute(TagAttribute.minimized, TagUtil.writeBool(drawSettings.mipmaps));
                writer.writeTagAttribute(TagAttribute.autoMinimize, TagUtil.writeBool(drawSettings.textureFiltering));
                writer.endTag();
                // hintsVisible stores antialias; the two endTag calls after it close panels and
                // then guiGL.
                writer.writeTag(SettingsTag.hintsVisible);
                writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(drawSettings.antialias));
                writer.endTag();
            writer.endTag();
        writer.endTag();
        // gl holds the spline and unlit flags plus a nested renderOptions block. renderMode and
        // bvOptions are plain ints passed through TagUtil.writeInt, and applyTag does not check
        // for renderOptions as the parent when it reads them back.
        writer.writeTag(SettingsTag.gl);
            writer.writeTag(SettingsTag.showSplines);
            writer.writeTagAttribute(
                    TagAttribute.value, TagUtil.writeBool(settings.isSplineVisible()));
            writer.endTag();
            writer.writeTag(SettingsTag.shaderBasic);
            writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(settings.isUnlit()));
            writer.endTag();

            //write render options
            writer.writeTag(SettingsTag.renderOptions);
            writer.writeTag(SettingsTag.renderMode);
            writer.writeTagAttribute(TagAttribute.value,
                    TagUtil.writeInt(settings.getRenderOptions().getRenderMode()));
            writer.endTag();

            writer.writeTag(SettingsTag.bvOptions);
            writer.writeTagAttribute(TagAttribute.value,
                    TagUtil.writeInt(settings.getRenderOptions().getBoundingVolumeOptions()));
            writer.endTag();

            writer.writeTag(SettingsTag.drawBV);
            writer.writeTagAttribute(TagAttribute.value,
                    TagUtil.writeBool(settings.getRenderOptions().isDrawBoundingVolume()));
            writer.endTag();
            // Closes renderOptions; the next endTag closes gl.
            writer.endTag();
        writer.endTag();
        // The flag written here comes from isDirty and is restored through setDirty.
        writer.writeTag(SettingsTag.history);
            // write history options
            writer.writeTag(SettingsTag.deleteUncommitedBranchOnSave);
            writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(settings.isDirty()));
            writer.endTag();
        writer.endTag();
        // The camera mode goes on the camera tag itself as its type attribute, ahead of the matrix
        // children.
        writer.writeTag(SettingsTag.camera);

            writer.writeTagAttribute(
                    TagAttribute.type, settings.getCameraMode().name());
            // lookAt and lookAt2 hold the base and display matrices as text from
            // TagUtil.writeMatrix; lookAtOrtho holds the isMatrixDirty flag.
            writer.writeTag(SettingsTag.lookAt);
            writer.writeTagAttribute(
                    TagAttribute.value,
                    TagUtil.writeMatrix(settings.getBaseMatrix()));
            writer.endTag();
            writer.writeTag(SettingsTag.lookAt2);
            writer.writeTagAttribute(
                    TagAttribute.value,
                    TagUtil.writeMatrix(settings.getDisplayMatrix()));
            writer.endTag();
            writer.writeTag(SettingsTag.lookAtOrtho);
            writer.writeTagAttribute(
                    TagAttribute.value, TagUtil.writeBool(settings.isMatrixDirty()));
            writer.endTag();
        writer.endTag();
        // Every part of the selection group is optional: curWorld is written only when a level
        // scene is open, each list only when it is non-empty, and the spline block only when a
        // spline path is set.
        writer.writeTag(SettingsTag.selection);
            LevelModeController levelScene;
            // Reads the levelScene field once into a local, so the null check and the getName call
            // see the same object.
            if (((levelScene = settings.levelScene) != null)) {
                writer.writeTag(SettingsTag.curWorld);
                writer.writeTagAttribute(TagAttribute.value, levelScene.getLevel().getName());
                writer.endTag();
            }
            // Both name lists use the same gameObject child tag; only the enclosing tag,
            // gameObjects or gameObjectsBank, tells the loader which list an entry belongs to.
            if (!settings.getSelectedNames().isEmpty()) {
                writer.writeTag(SettingsTag.gameObjects);
                for (String name : settings.getSelectedNames()) {
                    writer.writeTag(SettingsTag.gameObject);
                    writer.writeTagAttribute(TagAttribute.name, name);
                    writer.endTag();
                }
                writer.endTag();
            }
            if (!settings.getSplineNames().isEmpty()) {
                writer.writeTag(SettingsTag.gameObjectsBank);
                for (String name : settings.getSplineNames()) {
                    writer.writeTag(SettingsTag.gameObject);
                    writer.writeTagAttribute(TagAttribute.name, name);
                    writer.endTag();
                }
                writer.endTag();
            }
            if (settings.getSplinePath() != null) {
                writer.writeTag(SettingsTag.spline);
                writer.writeTagAttribute(TagAttribute.name, settings.getSplinePath());
                // Selected point indices nest inside the spline tag and are written as ints in the
                // name attribute, so they are saved only when a spline path exists.
                if (!settings.getSelectedPoints().isEmpty()) {
                    writer.writeTag(SettingsTag.points);
                    for (Integer index : settings.getSelectedPoints()) {
                        writer.writeTag(SettingsTag.point);
                        writer.writeTagAttribute(TagAttribute.name, TagUtil.writeInt(index));
                        writer.endTag();
                    }
                    writer.endTag();
                }
                writer.endTag();
            }
        writer.endTag();
        // The clipping group reuses the generic enabled and height tags to hold isAutoSave and
        // getClipPlanePercent; applyTag applies them only when clipping encloses them.
        writer.writeTag(SettingsTag.clipping);
            writer.writeTag(SettingsTag.enabled);
            writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(settings.isAutoSave()));
            writer.endTag();
            writer.writeTag(SettingsTag.height);
            writer.writeTagAttribute(
                    TagAttribute.value, TagUtil.writeFloat(settings.getClipPlanePercent()));
            writer.endTag();
        writer.endTag();
        writer.writeTag(SettingsTag.misc);
            writer.writeTag(SettingsTag.showGrid);
            writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(settings.isGridVisible()));
            writer.endTag();
        writer.endTag();
        // The pivot mode is stored by name on the manipulation tag, with the clip flag in a nested
        // manipulationZDepth child.
        writer.writeTag(SettingsTag.manipulation);
        writer.writeTagAttribute(TagAttribute.type, settings.getVolumeOrigin().name());
        writer.writeTag(SettingsTag.manipulationZDepth);
        writer.writeTagAttribute(TagAttribute.value, TagUtil.writeBool(settings.isClipEnabled()));
        writer.endTag();
        writer.endTag();
        // Each entry of getNodes becomes an animGraph tag named by its key, with one node child
        // per position. A key (1,2) mapped to Point(40,80) gives one node whose name encodes 1,2
        // and whose value encodes 40,80, and loading rebuilds the same pairing in a new NodeGraph.
        writer.writeTag(SettingsTag.animGraphs);
        for (Map.Entry<String, NodeGraph> entry : settings.getNodes().entrySet()) {
            String s = entry.getKey();
            NodeGraph value = entry.getValue();
            writer.writeTag(SettingsTag.animGraph);
            writer.writeTagAttribute(TagAttribute.name, s);
            for(Map.Entry<Vec2i, Point> e : value.positions.entrySet()) {
                Vec2i v = e.getKey();
                Point p = e.getValue();
                writer.writeTag(SettingsTag.node);
                writer.writeTagAttribute(TagAttribute.name, TagUtil.writeVec2i(v));
                // The point is wrapped in a Vec2i so it can go through writeVec2i like the key;
                // loading turns it back into a Point.
                writer.writeTagAttribute(TagAttribute.value, TagUtil.writeVec2i(new Vec2i(p.x, p.y)));
                writer.endTag();
            }
            writer.endTag();
        }
        writer.endTag();

        // getEdges is written the same way under materialGraphs. The two loops differ only in the
        // map and the tag names, so a change to the node layout must be made in both loops and in
        // the node case of applyTag.
        writer.writeTag(SettingsTag.materialGraphs);
        for (Map.Entry<String, NodeGraph> entry : settings.getEdges().entrySet()) {
            String s = entry.getKey();
            NodeGraph value = entry.getValue();
            writer.writeTag(SettingsTag.materialGraph);
            writer.writeTagAttribute(TagAttribute.name, s);
            for(Map.Entry<Vec2i, Point> e : value.positions.entrySet()) {
                Vec2i v = e.getKey();
                Point p = e.getValue();
                writer.writeTag(SettingsTag.node);
                writer.writeTagAttribute(TagAttribute.name, TagUtil.writeVec2i(v));
                writer.writeTagAttribute(TagAttribute.value, TagUtil.writeVec2i(new Vec2i(p.x, p.y)));
                writer.endTag();
            }
            writer.endTag();
        }
        writer.endTag();
    }

    /**
     * The constant names are the literal tag names in the file, so renaming a constant changes the
     * format and leaves that tag unrecognised in older files.
     */
    public static enum SettingsTag {
        worldeditor_settings, scriptClasspath, scriptPackage, resourceClasspath, rotationInfo,
        guiGL, modelImport, openFolder, openFilter, panels, leftWidth, leftVisible,
        rightWidth, rightVisible, worldPanel, assetsPanel, inspectorPanel, optionsPanel,
        versioningPanel, hintsVisible, gl, showSplines, shaderBasic,
        renderOptions, renderMode, bvOptions, drawBV, history, deleteUncommitedBranchOnSave,
        camera, lookAt, lookAt2, lookAtOrtho, selection,
        curWorld, gameObjects, gameObjectsBank, gameObject, spline, points, point, clipping,
        enabled, height, misc, showGrid, manipulation, manipulationZDepth, animGraphs, animGraph,
        node, materialGraphs, materialGraph;

        /**
         * valueOf throws for a name that is not a constant and for null; both cases are turned
         * into a null result instead of an exception.
         */
        static SettingsTag fromName(String name) {
            try {
                return valueOf(name);
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * Receives tag callbacks from the XML or JSON parser and acts only on tag starts; the contents
     * and end callbacks do nothing. It keeps two pieces of state across callbacks: the graph being
     * filled and the name of the world to select once parsing ends.
     */
    private final class SettingsParser implements ITagParser<SettingsTag, TagAttribute> {
        /**
         * Set by each animGraph or materialGraph start tag and used by the node tags that follow
         * it, so a node tag is valid only after one of those tags.
         */
        private NodeGraph currentGraph;
        /**
         * Stays null when the file has no curWorld tag, and parseEnd passes that null on.
         */
        private String curWorldName;

        private SettingsParser() {
            super();
        }

        private SettingsTag tagFor(final String name) {
            return SettingsTag.fromName(name);
        }

        /**
         * Dispatches on the tag alone, except for gameObject, enabled, height and node, which also
         * consult getTagAt(1) to tell which group they sit in. Tags that carry no data of their
         * own, such as gl or selection, match no case and are passed over.
         */
        private void applyTag(SettingsTag tag, TagAttributes<SettingsTag, TagAttribute> attribs) {
            switch (tag) {
                case curWorld: {
                    curWorldName = attribs.getAttribValueAsString(TagAttribute.value);
                    break;
                }
                // Empties the graph maps, the selected names, the spline path and the selected
                // points, so the file's entries replace them rather than add to them. Scalar
                // settings are simply overwritten by later tags, and any that are absent from the
                // file keep their current values.
                case worldeditor_settings: {
                    settings.getNodes().clear();
                    settings.getEdges().clear();
                    settings.getSelectedNames().clear();
                    settings.setSplinePath(null);
                    settings.getSelectedPoints().clear();
                    break;
                }
                case deleteUncommitedBranchOnSave: {
                    settings.setDirty(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
                    break;
                }
                case resourceClasspath: {
                    settings.setResourceClasspath(attribs.getAttribValueAsString(TagAttribute.value));
                    break;
                }
                case scriptClasspath: {
                    settings.setScriptClasspath(attribs.getAttribValueAsString(TagAttribute.value));
                    break;
                }
                case scriptPackage: {
                    settings.setScriptSource(attribs.getAttribValueAsString(TagAttribute.value));
                    break;
                }
                // Unlike camera and manipulation, this case does not catch an unrecognised type
                // name, so valueOf's exception stops the load.
                case rotationInfo:
                    settings.setRotationMode(QuatField.Mode.valueOf(attribs.getAttribValueAsString(TagAttribute.type)));
                    break;
                case openFolder:
                    settings.setResourcePath(attribs.getAttribValueAsString(TagAttribute.value));
                    break;
                case openFilter:
                    settings.setFilter(attribs.getAttribValueAsString(TagAttribute.value));
                    break;
                case showSplines:
                    settings.setSplineVisible(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
                    break;
                case shaderBasic:
                    settings.setUnlit(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
                    break;
                // renderMode, bvOptions and drawBV are matched by name only, so these tags are
                // applied wherever they appear in the file.
                case renderMode:
                    settings.getRenderOptions().setRenderMode(ParserUtils.parseInt(attribs.getAttribValueAsString(TagAttribute.value)));
                    break;
                case bvOptions:
                    settings.getRenderOptions().setBoundingVolumeOptions(ParserUtils.parseInt(attribs.getAttribValueAsString(TagAttribute.value)));
                    break;
                case drawBV:
                    settings.getRenderOptions().setDrawBoundingVolume(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
                    break;
                // Catching Exception also covers a null type, for which valueOf throws
                // NullPointerException.
                case camera: {
                    try {
                        settings.setCameraMode(CameraController.CameraMode.valueOf(
                                attribs.getAttribValueAsString(TagAttribute.type)));
                    } catch (Exception ignored) {
                        // an unknown camera mode keeps the current one
                    }
                    break;
                }
                case spline: {
                    settings.setSplinePath(attribs.getAttribValueAsString(TagAttribute.name));
                    break;
                }
                // An entry goes to the selected-name list under gameObjects and to the spline-name
                // list under gameObjectsBank; under any other parent it is dropped. For the
                // selected names, appending relies on the root tag having emptied that list first.
                case gameObject: {
                    String name = attribs.getAttribValueAsString(TagAttribute.name);
                    switch (attribs.getTagAt(1)) {
                        case gameObjects:
                            settings.getSelectedNames().add(name);
                            break;
                        case gameObjectsBank:
                            settings.getSplineNames().add(name);
                            break;
                    }
                    break;
                }
                // Point indices are appended in file order whatever their parent, after the root
                // tag has emptied the list.
                case point: {
                    settings.getSelectedPoints().add(ParserUtils.parseInt(attribs.getAttribValueAsString(TagAttribute.name)));
                    break;
                }
                // Catching Throwable also swallows a null type name, which leaves the pivot mode
                // as it was.
                case manipulation: {
                    try {
                        settings.setVolumeOrigin(PivotMode.valueOf(attribs.getAttribValueAsString(TagAttribute.type)));
                    } catch (Throwable t) {
                        // an unknown pivot mode keeps the current one
                    }
                    break;
                }
                case manipulationZDepth: {
                    settings.setClipEnabled(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
                    break;
                }
                // enabled here, and height below, are generic names, so they are applied only when
                // the tag at index 1 is clipping; the same names elsewhere are ignored.
                case enabled: {
                    switch (attribs.getTagAt(1)) {
                        case clipping:
                            settings.setAutoSave(
                                    ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
                            break;
                    }
                    break;
                }
                case height: {
                    switch (attribs.getTagAt(1)) {
                        case clipping:
                            settings.setClipPlanePercent(
                                    ParserUtils.parseFloat(attribs.getAttribValueAsString(TagAttribute.value)));
                            break;
                    }
                    break;
                }
                case showGrid: {
                    settings.setGridVisible(
                            ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
                    break;
                }
                // The panels tags are read back into DrawSettings fields exactly as writeSettings
                // paired them: leftWidth to lightIndex, leftVisible to depthTest, rightWidth to
                // shadowLightIndex and rightVisible to cullBackFaces.
                case leftWidth: {
                    settings.getDrawSettings().lightIndex = ParserUtils.parseInt(attribs.getAttribValueAsString(TagAttribute.value));
                    break;
                }
                case leftVisible: {
                    settings.getDrawSettings().depthTest = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value));
                    break;
                }
                case rightWidth: {
                    settings.getDrawSettings().shadowLightIndex = ParserUtils.parseInt(attribs.getAttribValueAsString(TagAttribute.value));
                    break;
                }
                case rightVisible: {
                    settings.getDrawSettings().cullBackFaces = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value));
                    break;
                }
                // All three fields come from one tag, so a change to the attribute used for a
                // field in writeSettings must be repeated here.
                case worldPanel: {
                    settings.getDrawSettings().alphaCutoff = ParserUtils.parseFloat(attribs.getAttribValueAsString(TagAttribute.weightY));
                    settings.getDrawSettings().wireframe = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.minimized));
                    settings.getDrawSettings().blendEnabled = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.autoMinimize));
                    break;
                }
                case assetsPanel: {
                    settings.getDrawSettings().ambientStrength = ParserUtils.parseFloat(attribs.getAttribValueAsString(TagAttribute.weightY));
                    settings.getDrawSettings().fogEnabled = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.minimized));
                    settings.getDrawSettings().specularEnabled = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.autoMinimize));
                    break;
                }
                case optionsPanel: {
                    settings.getDrawSettings().bias = ParserUtils.parseFloat(attribs.getAttribValueAsString(TagAttribute.weightY));
                    settings.getDrawSettings().depthMask = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.minimized));
                    settings.getDrawSettings().colorWrite = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.autoMinimize));
                    break;
                }
                case inspectorPanel: {
                    settings.getDrawSettings().pointSize = ParserUtils.parseFloat(attribs.getAttribValueAsString(TagAttribute.weightY));
                    settings.getDrawSettings().lineSmooth = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.minimized));
                    settings.getDrawSettings().stencilTest = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.autoMinimize));
                    break;
                }
                case versioningPanel: {
                    settings.getDrawSettings().offset = ParserUtils.parseFloat(attribs.getAttribValueAsString(TagAttribute.weightY));
                    settings.getDrawSettings().mipmaps = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.minimized));
                    settings.getDrawSettings().textureFiltering = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.autoMinimize));
                    break;
                }
                case hintsVisible: {
                    settings.getDrawSettings().antialias = ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value));
                    break;
                }
                // The parsed matrix is passed to set on the object getBaseMatrix returns, so no
                // new matrix object is installed in the settings; lookAt2 below does the same with
                // the display matrix.
                case lookAt: {
                    settings.getBaseMatrix().set(TagUtil.parseMatrix(attribs.getAttribValueAsString(TagAttribute.value)));
                    break;
                }
                case lookAt2: {
                    settings.getDisplayMatrix().set(TagUtil.parseMatrix(attribs.getAttribValueAsString(TagAttribute.value)));
                    break;
                }
                case lookAtOrtho: {
                    settings.setMatrixDirty(ParserUtils.parseBool(attribs.getAttribValueAsString(TagAttribute.value)));
                    break;
                }
                // Creates and registers the graph before its node children arrive; a repeated name
                // replaces the earlier graph in the map, so only the last graph with that name
                // survives.
                case animGraph: {
                    String s = attribs.getAttribValueAsString(TagAttribute.name);
                    currentGraph = new NodeGraph();
                    settings.getNodes().put(s, currentGraph);
                    break;
                }
                case materialGraph: {
                    String s = attribs.getAttribValueAsString(TagAttribute.name);
                    currentGraph = new NodeGraph();
                    settings.getEdges().put(s, currentGraph);
                    break;
                }
                // Only nodes directly under a graph tag are used, and they write into the
                // currentGraph that the enclosing graph tag has just set. The value pair is turned
                // back from a Vec2i into a Point, mirroring the conversion in writeSettings.
                case node: {
                    switch (attribs.getTagAt(1)) {
                        case materialGraph:
                        case animGraph:
                            Vec2i gridPos = TagUtil.parseVec2i(attribs.getAttribValueAsString(TagAttribute.name));
                            Vec2i p = TagUtil.parseVec2i(attribs.getAttribValueAsString(TagAttribute.value));
                            currentGraph.positions.put(gridPos, new Point(p.x, p.y));
                            break;
                    }
                    break;
                }
            }
        }

        private void reset() {

        }

        private void finish() {

        }

        /**
         * Maps a raw tag name from the parser to a SettingsTag, or to null when the name matches
         * no constant.
         */
        public final SettingsTag getTag(final String name) {
            return tagFor(name);
        }

        /**
         * Each start tag is applied at once; because the root tag is opened first, its reset runs
         * before any child tag adds entries.
         */
        @Override
        public final void parseTag(SettingsTag tag, TagAttributes<SettingsTag, TagAttribute> attributes) {
            applyTag(tag, attributes);
        }

        /**
         * Nothing is stored in tag contents or needed at tag ends, because every value in this
         * format is held in attributes.
         */
        @Override
        public final void parseTagContains(SettingsTag tag, TagContains contains) {
        }

        @Override
        public final void parseTagEnd(SettingsTag tag, TagAttributes<SettingsTag, TagAttribute> attributes) {
        }

        /**
         * Runs after every tag has been applied, so the world is selected only once all the other
         * settings are loaded; with no curWorld tag it passes null.
         */
        @Override
        public final void parseEnd() {
            settings.selectEntryByName(curWorldName);
        }

        /**
         * Tells the parser to resolve attribute names against TagAttribute; a raw array is created
         * because Java cannot create a generic array directly.
         */
        @Override
        public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
            return new Class[]{TagAttribute.class};
        }
    }
}
