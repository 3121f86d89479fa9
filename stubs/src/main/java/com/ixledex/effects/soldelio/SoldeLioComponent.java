// Stand-in for the engine's com.ixledex.effects.soldelio.SoldeLioComponent: the optional effects of SoldeLio water,
// as bit flags; a value may hold several (see SoldeLio.hasComponent).
package com.ixledex.effects.soldelio;

public final class SoldeLioComponent
{
    public static final SoldeLioComponent NONE = new SoldeLioComponent("None", 0);
    public static final SoldeLioComponent SUN = new SoldeLioComponent("Sun", 1);
    public static final SoldeLioComponent FOAM = new SoldeLioComponent("Foam", 2);
    public static final SoldeLioComponent DEPTH = new SoldeLioComponent("Depth", 4);
    public static final SoldeLioComponent SMOOTH = new SoldeLioComponent("Smooth", 8);
    public static final SoldeLioComponent CAUSTICS = new SoldeLioComponent("Caustics", 16);
    public static final SoldeLioComponent UNDERWATER = new SoldeLioComponent("Underwater", 32);
    public static final SoldeLioComponent UNDERWATER_REFLECTIONS = new SoldeLioComponent("UnderwaterReflections", 64);
    public static final SoldeLioComponent UNDERWATER_GODRAYS = new SoldeLioComponent("UnderwaterGodRays", 128);
    static final SoldeLioComponent[] ALL = {SUN, FOAM, DEPTH, SMOOTH, CAUSTICS, UNDERWATER, UNDERWATER_REFLECTIONS, UNDERWATER_GODRAYS};

    /** The name used in .hdx configuration files. */
    public final String name;
    public final int bits;

    private SoldeLioComponent(String name, int bits)
    {
        this.name = name;
        this.bits = bits;
    }

    /** The union of the flags. */
    public static SoldeLioComponent of(Iterable<SoldeLioComponent> components)
    {
        int bits = 0;
        for (SoldeLioComponent c : components) bits |= c.bits;
        return of(bits);
    }

    static SoldeLioComponent of(int bits)
    {
        if (bits == 0) return NONE;
        for (SoldeLioComponent c : ALL)
            if (c.bits == bits) return c;
        return new SoldeLioComponent("", bits);
    }
}
