/*
 * Defers an event. dispatchEventLater packs the target, type and payload into a task handed to
 * ArrayUtils.runLater, and run later passes them to the target's dispatchEvent.
 */
package mojo.util;

import mojo.Base;
import mojo.ArrayUtils;
import mojo.EventDispatcher;

import proguard.annotation.Keep;

public final class DispatchTask extends Base {

    public EventDispatcher target;
    public Object data;
    public int eventType;

    @Keep
    public static void dispatchEventLater(EventDispatcher target, int eventType, Object data) {
        DispatchTask task = new DispatchTask();
        task.target = target;
        task.eventType = eventType;
        task.data = data;
        ArrayUtils.runLater(task);
    }

    @Override
    public final void run() {
        this.target.dispatchEvent(this.eventType, this.data);
    }
}
