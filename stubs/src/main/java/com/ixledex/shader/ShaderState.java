// Stand-in for the engine's com.ixledex.shader.ShaderState: the uniforms of a shader, by name, in
// declaration order; built from the `uniform TYPE NAME;` declarations of its sources.
package com.ixledex.shader;

import com.ixledex.math.Int;
import com.ixledex.math.Mat4x4;
import com.ixledex.math.Percent;
import com.ixledex.math.Vec2;
import com.ixledex.math.Vec3;
import com.ixledex.math.Vec4;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShaderState
{
    private static final Pattern UNIFORM = Pattern.compile(
            "\\buniform\\s+(?:(?:lowp|mediump|highp)\\s+)?(\\w+)\\s+([^;]+);");
    private final List<ShaderUniform<?>> uniforms = new ArrayList<>();

    public int getNumUniforms()
    {
        return uniforms.size();
    }

    public ShaderUniform<?> getUniform(int i)
    {
        return uniforms.get(i);
    }

    /** The uniform of that name, or null. */
    public ShaderUniform<?> getUniform(String name)
    {
        for (ShaderUniform<?> u : uniforms) if (u.getName().equals(name)) return u;
        return null;
    }

    /** Sets the value of the uniform of that name, adding it when missing. */
    @SuppressWarnings("unchecked")
    public <T> void setOrAddUniform(String name, T value)
    {
        ShaderUniform<?> u = getUniform(name);
        if (u != null) ((ShaderUniform<Object>) u).updateValue(value);
        else uniforms.add(new ShaderUniform<>(name, typeOf(value), value));
    }

    /** Copies the values of the other state's uniforms into those of the same name here. */
    @SuppressWarnings("unchecked")
    public void syncValues(ShaderState other)
    {
        for (ShaderUniform<?> o : other.uniforms)
        {
            ShaderUniform<?> u = getUniform(o.getName());
            if (u != null && u.getType() == o.getType()) ((ShaderUniform<Object>) u).updateValue(o.getValue());
        }
    }

    public void clear()
    {
        uniforms.clear();
    }

    /** Lists the uniforms of these sources instead, keeping the values of those still declared. */
    public void redeclare(String... sources)
    {
        ShaderState previous = new ShaderState();
        previous.uniforms.addAll(uniforms);
        uniforms.clear();
        for (String source : sources) addDeclaredUniforms(source);
        syncValues(previous);
    }

    /**
     * Adds the uniforms that the GLSL source declares (comments removed), once per name; a name
     * already present keeps its value.
     */
    public void addDeclaredUniforms(String source)
    {
        if (source == null) return;
        String code = source.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\\n]*", " ");
        Matcher m = UNIFORM.matcher(code);
        while (m.find())
        {
            ShaderType type = ShaderType.fromGlsl(m.group(1));
            for (String declarator : m.group(2).split(","))
            {
                String name = declarator.trim().replaceAll("\\s*\\[.*", "").replaceAll("\\s*=.*", "");
                if (name.isEmpty() || getUniform(name) != null) continue;
                uniforms.add(new ShaderUniform<>(name, type, defaultValue(type)));
            }
        }
    }

    private static Object defaultValue(ShaderType type)
    {
        if (type == null) return null;
        switch (type)
        {
            case Int: return new Int();
            case Float: return new Percent();
            case vec2: return new Vec2();
            case vec3: return new Vec3();
            case vec4: return new Vec4();
            case mat4: return new Mat4x4();
            default: return null;
        }
    }

    private static ShaderType typeOf(Object value)
    {
        if (value instanceof Int || value instanceof Integer) return ShaderType.Int;
        if (value instanceof Percent || value instanceof Float) return ShaderType.Float;
        if (value instanceof Boolean) return ShaderType.Bool;
        if (value instanceof Vec2) return ShaderType.vec2;
        if (value instanceof Vec3) return ShaderType.vec3;
        if (value instanceof Vec4) return ShaderType.vec4;
        if (value instanceof Mat4x4) return ShaderType.mat4;
        return null;
    }
}
