package net.sourceforge.dralanex.internal.util;

/**
 * The order in which the finder visits a type and its super types.
 */
public enum InheritanceSupportType {
    /**
     * NONE visits only the given type, never its supertypes.
     */
    NONE,
    SUPER_FIRST,
    SUB_FIRST
}
