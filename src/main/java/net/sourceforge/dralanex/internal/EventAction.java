/*
 * A package-private action that updates monitors and notifies listeners, partly deferred.
 */
package net.sourceforge.dralanex.internal;

interface EventAction<V> {
    public void doDeferredMonitorUpdates();
    
    public void notifyListeners(TaskListenerList<V> listeners);
    public void notifyDeferredListeners();
}
