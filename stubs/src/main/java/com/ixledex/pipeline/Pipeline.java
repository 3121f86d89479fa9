// Stand-in for the engine's com.ixledex.pipeline.Pipeline: a render pipeline read by PipelineIO: framebuffers
// (sized from the viewport) and an ordered list of commands, run each frame against a renderable: "clear",
// "geometry" (view setup then geometry of a type, optionally into a framebuffer), "geometryExt" and "plugin"
// (a command plugin added by name). The GL side draws nothing.
package com.ixledex.pipeline;

import com.ixledex.camera.Viewport;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.scene.SceneView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Pipeline
{
    /** A command implemented outside the pipeline, run where a "plugin" command names it. */
    @FunctionalInterface
    public interface CommandPlugin
    {
        void execute(IGLApi api, SceneView view);
    }

    /** A render target of a framebuffer. */
    public static final class TargetDesc
    {
        public GLEnums.Attachment attachment = GLEnums.Attachment.Color0;
        public RenderTarget.Type type = RenderTarget.Type.Texture;
        public GLEnums.Format format = GLEnums.Format.RGBA;
        public GLEnums.DataType dataType = GLEnums.DataType.UByte;
        public GLEnums.InternalFormat internalFormat;
    }

    /** A framebuffer: its size is the viewport's times the scale. */
    public static final class FramebufferDesc
    {
        public String name;
        public float scale = 1;
        public final List<TargetDesc> targets = new ArrayList<>();
    }

    /** A command: its type and its other attributes as read. */
    public static final class Command
    {
        public final String type;
        public final Map<String, String> attributes;

        public Command(String type, Map<String, String> attributes)
        {
            this.type = type;
            this.attributes = new LinkedHashMap<>(attributes);
        }

        public String get(String name)
        {
            return attributes.get(name);
        }
    }

    private String name = "";
    private final List<FramebufferDesc> framebufferDescs = new ArrayList<>();
    private final List<Command> commands = new ArrayList<>();
    private final Map<String, CommandPlugin> plugins = new HashMap<>();
    private final Map<String, Framebuffer> framebuffers = new HashMap<>();
    private IPipelineRenderable renderable;
    private AssetManager assets;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public List<FramebufferDesc> getFramebufferDescs()
    {
        return framebufferDescs;
    }

    public List<Command> getCommands()
    {
        return commands;
    }

    public void addCommandPlugin(String name, CommandPlugin plugin)
    {
        plugins.put(name, plugin);
    }

    public CommandPlugin getCommandPlugin(String name)
    {
        return plugins.get(name);
    }

    /** Checks that every plugin command has its plugin and keeps the assets. */
    public void init(AssetManager assets)
    {
        this.assets = assets;
        for (Command command : commands)
            if (command.type.equals("plugin") && !plugins.containsKey(command.get("name")))
                throw new IllegalStateException("Pipeline " + name + ": no command plugin " + command.get("name"));
    }

    public AssetManager getAssets()
    {
        return assets;
    }

    public void setRenderable(IPipelineRenderable renderable)
    {
        this.renderable = renderable;
    }

    public IPipelineRenderable getRenderable()
    {
        return renderable;
    }

    /** (Re)makes the framebuffers for the viewport's size. */
    public void initFramebuffers(IGL gl, Viewport viewport)
    {
        for (FramebufferDesc desc : framebufferDescs)
        {
            int width = Math.max(1, Math.round(viewport.width * desc.scale));
            int height = Math.max(1, Math.round(viewport.height * desc.scale));
            Framebuffer fb = framebuffers.get(desc.name);
            if (fb != null && fb.getWidth() == width && fb.getHeight() == height) continue;
            fb = new Framebuffer();
            fb.init(gl, width, height);
            for (TargetDesc t : desc.targets)
                fb.attach(gl, new RenderTarget(t.type, t.format, t.dataType, t.internalFormat), t.attachment);
            framebuffers.put(desc.name, fb);
        }
    }

    public Framebuffer getFramebuffer(String name)
    {
        return framebuffers.get(name);
    }

    /** Runs the commands in order. */
    public void render(IGLApi api, SceneView view)
    {
        IGL gl = api.getGL();
        for (Command command : commands)
        {
            switch (command.type)
            {
                case "clear":
                {
                    int mask = ("true".equals(command.get("color")) ? 16384 : 0) | ("true".equals(command.get("depth")) ? 256 : 0);
                    gl.glClear(mask);
                    break;
                }
                case "geometry":
                {
                    Framebuffer fb = command.get("framebuffer") == null ? null : framebuffers.get(command.get("framebuffer"));
                    if (fb != null) fb.start(gl);
                    renderable.getView(gl.getGLc(), view, command.get("view"));
                    Renderer renderer = Renderer.get();
                    renderer.start(api);
                    renderable.renderGeometry(renderer, view, command.get("geometry"));
                    renderer.end();
                    if (fb != null) fb.end(gl);
                    break;
                }
                case "geometryExt":
                    renderable.renderGeometryExt(api, view, command.get("geometry"));
                    break;
                case "plugin":
                    plugins.get(command.get("name")).execute(api, view);
                    break;
                default:
                    throw new IllegalStateException("Pipeline " + name + ": unknown command " + command.type);
            }
        }
    }

    public void destroy(IGLApi api)
    {
        for (Framebuffer fb : framebuffers.values()) fb.destroy(api);
        framebuffers.clear();
        if (renderable != null) renderable.destroy(api);
    }
}
