// Stand-in for Google Play services' task type (obfuscated com.google.android.gms.b.f), which no
// registry serves here. A stand-in task is finished when it is made: each listener added runs at
// once on the caller's thread. It is never cancelled.
package com.google.android.gms.b;

import android.app.Activity;

public final class f<T> {
    private final T result;
    private final Exception error;

    private f(T result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> f<T> done(T result) {
        return new f<>(result, null);
    }

    public static <T> f<T> failed(Exception error) {
        return new f<>(null, error);
    }

    /** Whether the task succeeded. */
    public boolean a() {
        return error == null;
    }

    /** The result; a failed task throws its error. */
    public T c() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return result;
    }

    /** Success listener. */
    public f<T> a(d listener) {
        if (error == null) {
            listener.a(result);
        }
        return this;
    }

    /** Failure listener. */
    public f<T> a(c listener) {
        if (error != null) {
            listener.a(error);
        }
        return this;
    }

    /** Cancel listener: a stand-in task is never cancelled. */
    public f<T> a(a_2 listener) {
        return this;
    }

    /** Completion listener, whatever the outcome. */
    public f<T> a(Activity activity, b_2<T> listener) {
        listener.a(this);
        return this;
    }
}
