// Stand-in for the engine's com.ixledex.serialize.PipelineIO: reads a render pipeline file (.pipeline.json) into
// a Pipeline, through the engine's JSON tag reader. The file is one "pipeline" tag:
//
// {"pipeline": {"name": "hydraxskyx", "#children": [
//     {"framebuffer": {"name": "reflection", "scale": "0.5", "#children": [
//         {"target": {"attachment": "Color0", "type": "Texture", "format": "RGBA", "dataType": "UByte"}},
//         {"target": {"attachment": "Depth", "type": "RenderBuffer", "format": "Depth", "dataType": "UByte"}}]}},
//     {"command": {"type": "plugin", "name": "soldelio-prepare"}},
//     {"command": {"type": "clear", "color": "true", "depth": "true"}},
//     {"command": {"type": "geometry", "view": "screen", "geometry": "SoldelioSky"}},
//     {"command": {"type": "geometry", "view": "scene", "geometry": "scene", "framebuffer": "reflection"}},
//     {"command": {"type": "plugin", "name": "soldelio-render"}}]}}
//
// framebuffer: name, scale (of the viewport size, default 1); target: attachment (GLEnums.Attachment), type
// (RenderTarget.Type, default Texture), format (GLEnums.Format), dataType (GLEnums.DataType), internalFormat
// (GLEnums.InternalFormat, optional). command: type is clear (color, depth: true/false), geometry (view: the
// view type given to the renderable, geometry: the geometry type, framebuffer: optional target), geometryExt
// (view, geometry) or plugin (name of a plugin added with Pipeline.addCommandPlugin); commands run in file order.
package com.ixledex.serialize;

import com.ixledex.io.Stream;
import com.ixledex.io.format.ITagParser;
import com.ixledex.io.format.JsonTagParser;
import com.ixledex.opengl.GLEnums;
import com.ixledex.pipeline.Pipeline;
import com.ixledex.renderer.deferred.RenderTarget;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class PipelineIO
{
    private enum Tag
    {
        pipeline, framebuffer, target, command
    }

    private PipelineIO()
    {
    }

    /** The pipeline of the file; empty when the file holds no pipeline tag. A missing or malformed file throws. */
    public static Optional<Pipeline> read(Stream stream) throws IOException
    {
        Reader reader = new Reader();
        try (InputStream in = stream.open())
        {
            JsonTagParser.parse(reader, in);
        } catch (RuntimeException ex)
        {
            throw new IOException("Invalid pipeline " + stream.getPath() + ": " + ex.getMessage(), ex);
        }
        return Optional.ofNullable(reader.pipeline);
    }

    private static final class Reader implements ITagParser<Tag, Enum<?>>
    {
        Pipeline pipeline;
        Pipeline.FramebufferDesc framebuffer;

        @Override
        public Enum<?> getTag(String name)
        {
            for (Tag tag : Tag.values())
                if (tag.name().equals(name)) return tag;
            return null;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E extends Enum<E>> Class<E>[] getAttributeClasses()
        {
            return new Class[0];
        }

        @Override
        public void parseTag(Tag tag, TagAttributes<Tag, Enum<?>> attributes)
        {
            Map<String, String> a = attributes.getAttributes();
            if (tag != Tag.pipeline && pipeline == null) throw new IllegalArgumentException(tag + " outside a pipeline tag");
            if (tag == Tag.target && framebuffer == null) throw new IllegalArgumentException("target outside a framebuffer tag");
            switch (tag)
            {
                case pipeline:
                    pipeline = new Pipeline();
                    pipeline.setName(a.getOrDefault("name", ""));
                    break;
                case framebuffer:
                    framebuffer = new Pipeline.FramebufferDesc();
                    framebuffer.name = a.get("name");
                    if (a.containsKey("scale")) framebuffer.scale = Float.parseFloat(a.get("scale"));
                    pipeline.getFramebufferDescs().add(framebuffer);
                    break;
                case target:
                {
                    Pipeline.TargetDesc t = new Pipeline.TargetDesc();
                    if (a.containsKey("attachment")) t.attachment = GLEnums.Attachment.valueOf(a.get("attachment"));
                    if (a.containsKey("type")) t.type = RenderTarget.Type.valueOf(a.get("type"));
                    if (a.containsKey("format")) t.format = GLEnums.Format.valueOf(a.get("format"));
                    if (a.containsKey("dataType")) t.dataType = GLEnums.DataType.valueOf(a.get("dataType"));
                    if (a.containsKey("internalFormat")) t.internalFormat = GLEnums.InternalFormat.valueOf(a.get("internalFormat"));
                    framebuffer.targets.add(t);
                    break;
                }
                case command:
                {
                    String type = a.get("type");
                    if (type == null) throw new IllegalArgumentException("command without type");
                    Map<String, String> rest = new LinkedHashMap<>(a);
                    rest.remove("type");
                    pipeline.getCommands().add(new Pipeline.Command(type, rest));
                    break;
                }
            }
        }
    }
}
