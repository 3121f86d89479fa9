// Stand-in for the engine's com.ixledex.texture.Texture: a named texture of an asset library, with
// its count of users; it is never uploaded to a GPU (no TextureID).
package com.ixledex.texture;

public class Texture implements Comparable<Texture>
{
    public final String name;

    public Texture(String name)
    {
        this.name = name;
    }

    /** A texture named as the GPU texture. */
    public Texture(TextureID id)
    {
        this(id.getName());
    }

    private int users;

    /** The GPU texture: none on the stand-in. */
    public TextureID get()
    {
        return null;
    }

    public synchronized void use()
    {
        users++;
    }

    public synchronized void release()
    {
        if (users > 0) users--;
    }

    public synchronized int getNumUsers()
    {
        return users;
    }

    public String getName()
    {
        return name;
    }

    /** By name. */
    @Override
    public int compareTo(Texture other)
    {
        return name.compareTo(other.name);
    }
}
