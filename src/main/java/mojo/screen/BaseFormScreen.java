/*
 * Base for form rows placed inside a screen. attach records the owning activity and then runs
 * buildContent, which subclasses override to add their widgets to the given parent.
 */
package mojo.screen;

import mojo.Activity;
import mojo.EventDispatcher;
import mojo.ui.WidgetGroup;

public abstract class BaseFormScreen extends EventDispatcher {

    public final void markStarted() {
        this.started = true;
    }

    /**
     * ProfileScreen reads this to tell rows apart: 1 is the name row and 3 is the promocode row.
     */
    int kind;
    protected String title;
    protected Activity activity;
    protected boolean started;

    public final void setTitle(String title) {
        this.title = title;
    }

    protected final void attach(Activity activity, WidgetGroup parent) {
        this.activity = activity;
        buildContent(parent);
    }

    protected void buildContent(WidgetGroup parent) {
    }
}
