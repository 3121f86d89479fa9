/*
 * Turns a tree of scene nodes into a flat, sorted array of GameObjectData with one entry per node,
 * and stores that array in a per-name file under the project's JSON directory. The public
 * constructor first gives ids to nodes and descriptors that lack one, then captures each node.
 * save writes every entry inside a single gameObjectAsset tag, as JSON or XML depending on the
 * bundled flag. load parses the file back through GameObjectAssetParser, which delegates nested
 * tags to a GameObjectData parser, and findRoot rebuilds linked nodes from the stored entries
 * through linkNodes.
 */
package app;

import app.AssetRepo.AttrName;
import ixledex.tool.io.FileUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.ITagWriter;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.io.format.JsonWriter;
import com.ixledex.io.format.XmlTagParser;
import com.ixledex.io.format.XmlWriter;
import com.ixledex.math.MathFunc;
import com.ixledex.util.Array;
import com.ixledex.util.Trees;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class GameObjectAsset {
    private static String xmlFileName = "gameobjectasset.xml";
    private static String jsonFileName = "gameobjectasset.json";

    private final String name;
    private final GameObjectData[] assets;

    private static enum GameObjectTag {
        gameObjectAsset;

        static GameObjectTag fromName(String name) {
            try {
                return valueOf(name);
            } catch (Throwable th) {
                return null;
            }
        }
    }

    /**
     * Descriptor ids are made unique within each node, and node ids across every node Trees.list
     * yields for the region, all before any node is captured, so each captured entry already
     * carries its id. The entries are then sorted by GameObjectData's own ordering, so their order
     * need not follow the tree walk.
     */
    public GameObjectAsset(SceneNode region) {
        this.name = region.getName2();
        Array<SceneNode> nodes = new Array<>();
        for (SceneNode node : Trees.list(region)) {
            assignIds(node.getDescriptors());
            nodes.add(node);
        }
        assignIds(nodes);
        GameObjectData[] datas = new GameObjectData[nodes.size()];
        int i = 0;
        for (SceneNode node : nodes) {
            GameObjectData data;
            (data = new GameObjectData()).loadFrom(node);
            datas[i++] = data;
        }
        Arrays.sort(datas);
        this.assets = datas;
    }

    private GameObjectAsset(String name, GameObjectData[] datas) {
        this.name = name;
        this.assets = datas;
    }

    /** Gives every item without an id a random one that is unique among the items and never 0 or -1. */
    static void assignIds(Iterable<? extends Identifiable> items) {
        HashSet<Integer> ids = new HashSet<>();
        for (Identifiable e : items) {
            int id;
            if ((id = e.getId()) != -1) {
                ids.add(id);
            }
        }
        for (Identifiable e : items) {
            if (e.getId() == -1) {
                int id;
                do {
                    id = MathFunc.random().nextInt();
                } while (ids.contains(id) || id == 0 || id == -1);
                e.setId(id);
                ids.add(id);
            }
        }
    }

    /**
     * Relinks a fresh set of nodes on every call, with no permanent nodes, and returns the first
     * node without a parent, or null when there are no entries.
     */
    public SceneNode findRoot() {
        for (SceneNode node : linkNodes(assets, null)) {
            if (node.getParentNode() == null) {
                return node;
            }
        }
        return null;
    }

    /** Attaches each node to the node of its parent hash, then restores the saved state from the roots down. */
    static SceneNode[] linkNodes(GameObjectData[] datas, SceneNode[] permanentNodes) {
        SceneNode[] nodes = new SceneNode[datas.length];
        Array<SceneNode> roots = new Array<>();
        HashMap<SceneNode, GameObjectData> saved = new HashMap<>();
        for (int i = 0; i < datas.length; ++i) {
            GameObjectData itemToSave;
            SceneNode node = (itemToSave = datas[i]).getOrCreateSource();
            nodes[i] = node;
            int hash;
            if ((hash = itemToSave.getParentHash()) != -1) {
                SceneNode parent = null;
                for (GameObjectData e : datas) {
                    if (e.getHash() == hash) {
                        parent = e.getOrCreateSource();
                        break;
                    }
                }
                parent.attachChild(node);
            } else {
                roots.add(node);
            }
            saved.put(node, itemToSave);
        }
        for (SceneNode root : roots) {
            for (SceneNode node : Trees.list(root)) {
                node.restoreFromState(saved.get(node), permanentNodes);
            }
        }
        return nodes;
    }

    /**
     * For example, name "door" in a project that is not bundled gives "door.gameobjectasset.xml"
     * in the JSON directory.
     */
    private static Stream streamFor(AssetRepository project, String name) {
        return new Stream(project.getJsonDir().getPath(),
                name + "." + (project.isBundled() ? jsonFileName : xmlFileName));
    }

    public static void deleteFile(AssetRepository project, String name) {
        FileUtils.deleteStream(streamFor(project, name));
    }

    /**
     * The writer is closed inside the block, before try-with-resources closes the stream under it.
     */
    public void save(AssetRepository project) throws IOException {
        try (OutputStream ps = streamFor(project, name).openOut()) {
            final ITagWriter writer = project.isBundled() ? new JsonWriter(ps) : new XmlWriter(ps);
            writer.writeTag(GameObjectTag.gameObjectAsset);
            for (GameObjectData asset : assets) {
                GameObjectData.write(writer, project, asset);
            }
            writer.endTag();
            writer.close();
        }
    }

    /**
     * Closes the stream even if parsing fails. Returns null if the input held no gameObjectAsset
     * tag, since only the end of that tag creates the result.
     */
    public static GameObjectAsset load(AssetRepository project, String assetName) throws IOException {
        Stream stream = streamFor(project, assetName);
        GameObjectAssetParser parser = new GameObjectAssetParser(project);
        try {
            if (project.isBundled()) {
                JsonTagParser.parse(parser, stream.open());
            } else {
                XmlTagParser.parse(parser, stream.open());
            }
        } finally {
            stream.close();
        }
        return parser.getResult();
    }

    private static final class GameObjectAssetParser implements ITagParser<GameObjectTag, AttrName> {
        private final AssetRepository project;
        private GameObjectAsset result;

        GameObjectAssetParser(AssetRepository project) {
            this.project = project;
        }

        @Override
        public final GameObjectTag getTag(String name) {
            return GameObjectTag.fromName(name);
        }

        @Override
        public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
            return new Class[]{AttrName.class};
        }

        /**
         * The GameObjectData parser is stored as the sub-tag parser on this tag's attributes, and
         * parseTagEnd reads it back from there.
         */
        @Override
        public void parseTag(GameObjectTag tag, ITagParser.TagAttributes<GameObjectTag, AttrName> attrs) {
            switch (tag) {
                case gameObjectAsset:
                    GameObjectData.GameObjectTagParser p = new GameObjectData.GameObjectTagParser(project);
                    attrs.setSubTagParser(p);
                    break;
            }
        }

        @Override
        public void parseTagContains(GameObjectTag tag, ITagParser.TagContains data) {

        }

        @Override
        public void parseTagEnd(GameObjectTag tag, ITagParser.TagAttributes<GameObjectTag, AttrName> attr) {
            switch (tag) {
                case gameObjectAsset:
                    String name = attr.getAttribValueAsString(AttrName.name);
                    GameObjectData.GameObjectTagParser pars = (GameObjectData.GameObjectTagParser) attr.getSubTagParser();
                    // The sub-parser's parseEnd is called here before its parsed objects are read.
                    // The entries are then copied into the array in the order they were parsed.
                    pars.parseEnd();
                    GameObjectData[] results = new GameObjectData[pars.parsedObjects.size()];
                    pars.parsedObjects.toArray(results);
                    this.result = new GameObjectAsset(name, results);
                    break;
            }
        }

        private void onStart() {

        }

        @Override
        public void parseEnd() {

        }

        final GameObjectAsset getResult() {
            return result;
        }
    }
}
