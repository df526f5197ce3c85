/*
 * Lifecycle stages of a task in the order INIT, PREPARED, EXECUTING, DONE. Every comparison uses
 * declaration order, so reordering the constants changes every result.
 */
package net.sourceforge.dralanex.internal;

enum TaskState {

	INIT,
	PREPARED,
	EXECUTING,
	DONE;
	
	/**
	 * For example, PREPARED.isBefore(DONE) is true because ordinal 1 is less than 3.
	 */
	public boolean isBefore(TaskState other) {
		return this.ordinal() < other.ordinal();
	}
	
	public boolean isEqualOrBefore(TaskState other) {
		return this.ordinal() <= other.ordinal();
	}
	
	public boolean isAfter(TaskState other) {
		return this.ordinal() > other.ordinal();
	}
	
	public boolean isEqualOrAfter(TaskState other) {
		return this.ordinal() >= other.ordinal();
	}
}
