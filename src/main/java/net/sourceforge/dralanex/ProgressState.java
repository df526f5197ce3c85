/*
 * Exposes how much of a task is done as a Double fraction.
 */
package net.sourceforge.dralanex;

public interface ProgressState {
    Double getFractionDone();
}
