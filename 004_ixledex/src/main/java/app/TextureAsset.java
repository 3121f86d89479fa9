/*
 * Manages one texture asset built from a set of source image streams kept sorted by path. Each
 * platform has its own build task, which turns the sources into a tex or dds output file. A single
 * load task reads the current platform's output into a shared Texture handle. An output counts as
 * fresh only when its file timestamp equals the latest timestamp of the sources and the JSON
 * descriptor, which build stamps onto the output after writing it. evict deletes an output, resets
 * its task and notifies the repository; update, setSources, reloadTexture and invalidateAll all go
 * through it.
 */
package app;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Check;
import com.ixledex.math.Size;
import com.ixledex.model.writer.bonzai.TexWriter;
import com.ixledex.texture.Dds;
import com.ixledex.texture.ITexture;
import com.ixledex.texture.ITextureIO;
import com.ixledex.texture.Texture;
import com.ixledex.texture.TextureID;
import com.ixledex.texture.TextureIO;
import com.ixledex.texture.TextureLoader;
import com.ixledex.texture.TextureUtils;
import com.ixledex.texture.TextureWriterParam;
import com.ixledex.texture.format.TextureFloat;
import com.ixledex.threading.Task;
import com.ixledex.util.Array;
import ixledex.tool.io.FileTimestamps;
import ixledex.tool.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;

import thirdparty.NormalMapGenerator;

public final class TextureAsset extends AssetEntry {
    /**
     * Stored sorted by AssetRepository.PATH_ORDER and unresolved; getSourceStreams resolves them
     * against the owner's texture directory.
     */
    private Stream[] sourceStreams;
    private boolean normalMap;
    private TextureSettingsProvider settings;
    /**
     * Maps each platform name to its build task; the tasks are created once in the constructor and
     * reused after reset.
     */
    private final HashMap<String, Task<Boolean>> tasks;
    private final Task<Texture> loadTask;
    /**
     * Set by releaseTexture so that a second release throws.
     */
    private boolean released;
    /**
     * Handle taken from the texture manager under the output stream's path; loadTexture fills it
     * in place.
     */
    private final Texture texture;

    /**
     * Returns a new array on every call, with each source resolved through owner.resolveSource.
     */
    public final Stream[] getSourceStreams() {
        File dir = this.owner.getTextureDir();
        com.ixledex.io.Stream[] streams = new Stream[this.sourceStreams.length];

        for(int i = 0; i < streams.length; ++i) {
            streams[i] = this.owner.resolveSource(dir, this.sourceStreams[i]);
        }

        return streams;
    }

    /**
     * The output is assetName.textureFormat inside the platform directory; for example, asset
     * "rock" with format "dds" gives rock.dds.
     */
    private com.ixledex.io.Stream getOutputStream(String platform) {
        return this.owner.resolveOutput(this.owner.getPlatformDir(platform), this.getTextureStream());
    }

    private com.ixledex.io.Stream getTextureStream() {
        return new Stream(this.assetName + '.' + this.owner.textureFormat);
    }

    /**
     * Every listed platform is evicted. A rebuild happens only if the load task was ready or
     * computing, and either the disk copy changed or a listed platform passes owner.isPlatform.
     */
    public final void update(boolean directChangedOnDisk, Array<String> directChangedPlatforms) {
        this.unload();
        boolean isReloaded = this.loadTask.isReady() || this.loadTask.isComputing();
        int rebuild = 0;

        for(String platform : directChangedPlatforms) {
            if (this.owner.isPlatform(platform)) {
                rebuild |= isReloaded ? 1 : 0;
            }

            this.evict(platform);
        }

        if (directChangedOnDisk) {
            rebuild |= isReloaded ? 1 : 0;
        }

        // Only reload a texture that had already been loaded or was loading
        if (rebuild != 0) {
            this.unloadTexture();
            this.ensureLoaded();
        }

    }

    final void setSources(String expectedSourceName, com.ixledex.io.Stream[] sourceStreams, boolean isNormal, TextureSettingsProvider settings) {
        Check.checkArgument(this.getName().equals(expectedSourceName));
        // Compares the incoming array as given, before it is sorted below.
        int changed = Arrays.equals(this.sourceStreams, sourceStreams) && this.normalMap == isNormal && Objects.equals(this.settings, settings) ? 0 : 1;
        if (changed != 0) {
            Arrays.sort(sourceStreams, AssetRepository.PATH_ORDER);
            this.sourceStreams = sourceStreams;
            this.normalMap = isNormal;
            this.settings = settings;
            this.unload();
        }

        // Runs even when nothing changed, so every platform's output is deleted on each call.
        this.invalidateAll();
    }

    private boolean isReady() {
        return true;
    }

    /**
     * Returns the platform's existing build task, or null for a platform name not known at
     * construction.
     */
    @Override
    protected final Task<Boolean> createLoadTask(String platform) {
        return this.tasks.get(platform);
    }

    /**
     * A missing output is stale. Otherwise the timestamps must match exactly, so both newer and
     * older sources force a rebuild.
     */
    public final boolean isUpToDate(String platform) {
        com.ixledex.io.Stream output = this.getOutputStream(platform);
        File outputFile;
        if (!(outputFile = new File(output.getPath())).exists()) {
            return false;
        } else {
            return FileTimestamps.getTimestamp(outputFile) == this.computeSourceChecksum();
        }
    }

    /**
     * The result is a timestamp, not a content hash: the latest of the resolved sources and the
     * descriptor stream.
     */
    private long computeSourceChecksum() {
        this.runLoad();
        return FileTimestamps.getLatestTimestamp(this.getSourceStreams(), this.openStream());
    }

    /**
     * evict deletes the output first, so isUpToDate fails and the scheduled task always rebuilds.
     */
    public final void reloadTexture(String platform) {
        AssetRepository.notifyRebuilding(this, platform);
        this.checkNotStopped();
        this.evict(platform);
        Task<Boolean> task = this.createLoadTask(platform);
        this.owner.schedule(task, true, false);
    }

    private void build(final String platform) throws IOException {
        this.checkNotStopped();
        this.evict(platform);
        Throwable error = null;
        // The timestamp is taken before the sources are read, and it is stamped onto the output at
        // the end.
        long timestamp = this.computeSourceChecksum();
        TextureIO textureIO = TextureIO.get();
        com.ixledex.io.Stream[] sources = this.getSourceStreams();
        ITexture[] buffers = new ITexture[sources.length];

        // Stops at the first source that cannot be read and records a FileNotFoundException for
        // it; the error is thrown after the output is evicted.
        for(int i = 0; i < sources.length; ++i) {
            com.ixledex.io.Stream source = sources[i];
            buffers[i] = textureIO.readTexture(source);
            if (buffers[i] == null) {
                error = new FileNotFoundException(source.getPath());
                break;
            }
        }

        com.ixledex.io.Stream output = this.getOutputStream(platform);
        if (error == null) {
            TextureImportSettings settings = this.settings.getSettingsFor(platform);
            TextureWriterParam parameter = new TextureWriterParam(output);
            parameter.useDefaultCompression = settings.receiveLight;
            parameter.useLzmaCompression = settings.useDiffuseAlpha;
            parameter.openGLEsCompression = settings.receiveLight && settings.forceAlphaTest;

            ITexture buffer;
            int i;
            Size resize;
            for(i = 0; i < sources.length; ++i) {
                buffer = buffers[i];
                resize = settings.size;
                // Resizes only when a target size is set and differs from the source in width or
                // height.
                if (resize != null && (resize.width != buffer.getWidth() || resize.height != buffer.getHeight())) {
                    buffer = TextureUtils.resize(buffer, resize.width, resize.height, 1);
                }

                if (settings.twoSided && buffer.hasAlpha()) {
                    TextureUtils.alphaChannelToAlphaTest(buffer);
                }

                if (settings.specularEnabled) {
                    buffer = greyscale(buffer);
                }

                if (settings.diffuseEnabled) {
                    buffer = stripAlpha(buffer);
                }

                buffers[i] = buffer;
            }

            // Six buffers become a cubemap and one buffer becomes a plain or normal-map texture;
            // any other count throws.
            if (buffers.length == 6) {
                buffer = TextureUtils.cubemap(buffers);
            } else {
                if (buffers.length != 1) {
                    throw new IllegalStateException();
                }

                if (this.normalMap) {
                    buffer = NormalMapGenerator.convertToDot3(buffers[0], 0, false);
                } else {
                    buffer = buffers[0];
                    if (!(buffer instanceof TextureFloat)) {
                        // The engine's alpha-test threshold decides both modes. A texture without
                        // alpha loses its alpha channel, and a black-and-white or grey one is
                        // reduced. Float textures skip this step.
                        i = IxleDex.get().getTextureAlphaTestTreshold();
                        TextureID.RgbMode rgb = buffer.getRgbMode(i);
                        if (buffer.getAlphaMode(i) == TextureID.AlphaMode.No) {
                            buffer = stripAlpha(buffer);
                        }

                        if (rgb == TextureID.RgbMode.BlackWhite || rgb == TextureID.RgbMode.Grey) {
                            buffer = greyscale(buffer);
                        }
                    }
                }
            }

            if (settings.transparencyEnabled) {
                buffer = TextureUtils.generateMipmap(buffer);
            }

            // ATI2 is set only when OpenGL ES compression is off.
            if (settings.emissionEnabled && !parameter.openGLEsCompression) {
                parameter.ddsFormat = Dds.DdsFormat.ATI2;
            }

            try {
                ITextureIO writer;
                // The owner's format picks the writer, ignoring case; a format other than tex or
                // dds throws.
                if (this.owner.textureFormat.equalsIgnoreCase("tex")) {
                    writer = new TexWriter();
                } else {
                    if (!this.owner.textureFormat.equalsIgnoreCase("dds")) {
                        throw new IllegalStateException();
                    }

                    writer = new Dds();
                }

                writer.writeTexture(parameter, buffer);
            } catch (Throwable writeError) {
                error = writeError;
            }
        }

        // A failure from reading, the wrong buffer count or writing is reported as a
        // RuntimeException only after the partial output is deleted.
        if (error != null) {
            this.evict(platform);
            throw new RuntimeException(error);
        } else {
            FileTimestamps.setTimestamp(output, timestamp);
            AssetRepository.notifyBuilt(this, platform);
        }
    }

    /**
     * Three channels are reduced to one and four to two; other channel counts pass through
     * unchanged.
     */
    private static ITexture greyscale(ITexture texture) {
        switch (texture.getNumChannels()) {
            case 3:
                texture = TextureUtils.reduce(texture, 1, true);
                break;
            case 4:
                texture = TextureUtils.reduce(texture, 2, false);
        }

        return texture;
    }

    /**
     * Only textures with alpha are changed: two channels become one and four become three.
     */
    private static ITexture stripAlpha(ITexture texture) {
        if (texture.hasAlpha()) {
            switch (texture.getNumChannels()) {
                case 2:
                    texture = TextureUtils.reduce(texture, 1, true);
                    break;
                case 4:
                    texture = TextureUtils.reduce(texture, 3, true);
            }
        }

        return texture;
    }

    public final void invalidateAll() {
        for(String platform : this.owner.getPlatforms()) {
            this.evict(platform);
        }

    }

    /**
     * The output is deleted and the task reset, even for platforms that fail isPlatform; only
     * those that pass it also unload the texture.
     */
    private void evict(String platform) {
        com.ixledex.io.Stream stream = this.getOutputStream(platform);
        FileUtils.deleteStream(stream);
        this.createLoadTask(platform).reset();
        AssetRepository.notifyInvalidated(this, platform);

        int dirty;
        if (!this.owner.isPlatform(platform)) {
            dirty = 0;
        } else {
            dirty = 1;
        }

        if (dirty != 0) {
            this.unloadTexture();
        }

    }

    public final Texture getTexture() {
        this.ensureLoaded();
        return this.texture;
    }

    /**
     * Schedules only when nothing is loaded and the task is still waiting, so repeated calls do
     * not queue it twice.
     */
    final void ensureLoaded() {
        Task<Texture> task = this.loadTask;
        if (!this.isLoaded() && task.getState() == Task.TaskState.Waiting) {
            this.owner.schedule(task, true, false);
        }

    }

    final boolean isLoaded() {
        return this.texture.get() != null;
    }

    /**
     * Reads the already built output for the platform and fails with the asset name if it cannot
     * be read. It then loads that buffer into the shared texture handle with the settings' texture
     * parameters.
     */
    private Texture loadTexture(String platform) throws IOException {
        this.checkNotStopped();
        TextureIO textureIO = TextureIO.get();
        com.ixledex.io.Stream output = this.getOutputStream(platform);
        ITexture buffer = textureIO.readTexture(output);
        Check.checkState(buffer != null, "Error while loading: %s", new Object[]{this.getName()});
        Texture texture = this.texture;
        ITexture[] buffers = new ITexture[]{buffer};
        this.owner.assetManager.textures.read(texture, buffers, this.settings.textureParam);
        this.owner.notifyLoaded(this, platform);
        return texture;
    }

    private void unloadTexture() {
        boolean unloaded;
        // unloaded is reset to false inside this block, so the refresh event below fires only when
        // unloadExternal returned a GPU texture.
        if (unloaded = this.stopped) {
            unloaded = false;
            this.releaseTexture();
        }

        TextureID gpu = this.owner.assetManager.textures.unloadExternal(this.texture);
        if (gpu != null) {
            TextureLoader textureLoader = this.owner.assetManager.textures.getTextureLoader();
            this.owner.context.unloadTexture(textureLoader, gpu);
        }

        // Resetting the load task returns it to a state in which ensureLoaded can schedule it
        // again.
        this.loadTask.reset();
        if (unloaded || gpu != null) {
            this.owner.fireChange(this, AssetChangeListener.ChangeType.refresh);
        }

    }

    /**
     * Returns at once. The caller polls done, error and readyStreams on the result, which the
     * scheduled task fills in.
     */
    final DefaultAsset copyToCache(final File destination, final String platform) {
        this.checkNotStopped();
        DefaultAsset result = new DefaultAsset();
        Task<Boolean> task = new Task(task1 -> {
            TextureAsset.this.checkNotStopped();
            // The copy goes to destination/getFilePath().
            File dir = new File(destination, TextureAsset.this.getFilePath());
            FileUtils.createDirectories(dir);

            try {
                File copy = TextureAsset.this.getOutputStream(platform).copyTo(dir, false);
                result.readyStreams.add(new Stream(copy.getAbsolutePath()));
            } catch (Throwable copyError) {
                result.error = copyError;
                throw copyError;
            } finally {
                // done is set whether the copy succeeded or failed.
                result.done = true;
            }

            return true;
        });
        this.addDependency(task);
        result.task = task;
        this.owner.schedule(task, false, false);
        return result;
    }

    /**
     * Busy-waits with yield until no build task and no load task is computing, then marks the
     * asset stopped.
     */
    private void waitAndRelease() {
        while(this.tasks.values().stream().anyMatch(Task::isComputing) || this.loadTask.isComputing()) {
            ParserUtils.yield();
        }

        this.stopped = true;
    }

    private void waitForTasks() {
        while(this.tasks.values().stream().anyMatch(Task::isComputing) || this.loadTask.isComputing()) {
            ParserUtils.yield();
        }

    }

    private boolean isAnyTaskComputing() {
        return this.tasks.values().stream().anyMatch(Task::isComputing);
    }

    /**
     * The order matters: running tasks finish, the asset is marked stopped, every output is
     * deleted, the descriptor stream is closed, and finally the resolved source files are deleted.
     */
    @Override
    protected final void postLoad() {
        while(this.tasks.values().stream().anyMatch(Task::isComputing) || this.loadTask.isComputing()) {
            ParserUtils.yield();
        }

        this.stopped = true;
        this.invalidateAll();
        this.closeStream();

        for(com.ixledex.io.Stream source : this.getSourceStreams()) {
            FileUtils.deleteStream(source);
        }
    }

    /**
     * Can succeed only once; a second call throws IllegalStateException.
     */
    final void releaseTexture() {
        if (this.released) {
            throw new IllegalStateException();
        } else {
            this.texture.release();
            this.released = true;
        }
    }

    /**
     * Scans every model the owner holds and keeps those whose texture list, from
     * getTextures(false), contains this asset.
     */
    public final HashSet<ModelAsset2> getUsers() {
        HashSet<ModelAsset2> result = new HashSet<>();

        for(ModelAsset2 model : this.owner.getModels()) {
            if (model.getTextures(false).contains(this)) {
                result.add(model);
            }
        }

        return result;
    }

    @Override
    protected final Stream openStream() {
        // The descriptor is written as assetName.textureasset.json in the owner's JSON directory.
        return new Stream(this.owner.getJsonDir().getPath(), this.assetName + ".textureasset.json");
    }

    @Override
    protected final com.ixledex.io.Stream createStream() throws IOException {
        String name = this.getName();
        boolean normalMap = this.normalMap;
        TextureSettingsProvider settings = this.settings;
        String[] paths = new String[this.sourceStreams.length];

        // The descriptor records the stored, unresolved source paths.
        for(int i = 0; i < this.sourceStreams.length; ++i) {
            paths[i] = this.sourceStreams[i].getPath();
        }

        return (new TextureDescriptorWriter(name, paths, settings, normalMap)).write(this.owner);
    }

    final com.ixledex.io.Stream[] getSources() {
        return this.sourceStreams;
    }

    public final boolean isNormalMap() {
        return this.normalMap;
    }

    public final TextureSettingsProvider getSettings() {
        return this.settings;
    }

    public final Task<Texture> getLoadTask() {
        return this.loadTask;
    }

    TextureAsset(AssetRepository owner, String assetName, com.ixledex.io.Stream[] sourceStreams, boolean normalMap, TextureSettingsProvider settings) {
        super(owner, assetName, false);
        // settings must be non-null, and a normal map must have exactly one source; both checks
        // throw IllegalArgumentException.
        if (settings == null) {
            throw new IllegalArgumentException();
        } else {
            this.tasks = new HashMap<>();
            String[] platforms = owner.getPlatforms();
            int count = platforms.length;

            // One build task per platform; it only rebuilds when the output is stale
            for(int i = 0; i < count; ++i) {
                String platform = platforms[i];
                // Each build task first checks freshness, so a scheduled task leaves an up-to-date
                // output alone.
                this.tasks.put(platform, new Task(task -> {
                    if (!TextureAsset.this.isUpToDate(platform)) {
                        TextureAsset.this.build(platform);
                    }

                    return true;
                }));
            }

            // The platform is read from the owner when the task runs, not when it is created.
            this.loadTask = new Task<>(task -> this.loadTexture(this.owner.getPlatform()));
            this.addDependency(this.loadTask);
            Arrays.sort(sourceStreams, AssetRepository.PATH_ORDER);
            this.sourceStreams = sourceStreams;
            this.normalMap = normalMap;
            this.settings = settings;
            if (normalMap && sourceStreams.length != 1) {
                throw new IllegalArgumentException();
            } else {
                this.unloadIfMissing();
                // The texture handle is acquired last, after the sources are stored and missing
                // data is unloaded.
                this.texture = this.owner.assetManager.textures.use(this.getTextureStream().getPath());
            }
        }
    }
}
