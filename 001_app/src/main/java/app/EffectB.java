/*
 * Marker type with no state that only tags something as an Attribute.
 */
package app;

public final class EffectB implements Attribute {
}
