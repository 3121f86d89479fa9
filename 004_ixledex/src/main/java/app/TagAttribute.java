/*
 * Attribute keys used when reading and writing settings tags.
 */
package app;

public enum TagAttribute {
    type,
    name,
    value,
    weightY,
    minimized,
    autoMinimize
}
