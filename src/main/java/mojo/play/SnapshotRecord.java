/*
 * Plain holder for a snapshot's title, id, flags and modification time.
 */
package mojo.play;

import mojo.Base;

public final class SnapshotRecord extends Base {

    public String title;
    public String id;
    public byte flags;
    long lastModified;

    SnapshotRecord() {}
}
