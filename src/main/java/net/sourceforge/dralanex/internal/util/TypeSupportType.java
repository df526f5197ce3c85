package net.sourceforge.dralanex.internal.util;

/**
 * Determines which kinds of types (classes, interfaces) the finder searches.
 */
public enum TypeSupportType {
    CLASS_AND_INTERFACE,
    /**
     * CLASS_ONLY skips interfaces entirely and rejects an interface as the starting type.
     */
    CLASS_ONLY,
    INTERFACE_ONLY
}
