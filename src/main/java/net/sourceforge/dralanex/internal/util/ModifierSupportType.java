package net.sourceforge.dralanex.internal.util;

/**
 * Access modifier levels of annotated elements.
 */
public enum ModifierSupportType {
    /**
     * Access levels, listed from widest to narrowest.
     */
    PUBLIC,
    PROTECTED,
    PACKAGE,
    PRIVATE
}
