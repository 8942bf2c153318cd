/*
 * Plain data for one listed entry: its text, an optional link, an image or the key to load one,
 * and whether it has been seen.
 */
package mojo.screen;

import mojo.Image;

public final class AccountEntry {

    public Image  image;
    public String imageKey;
    public String link;
    public String title;
    public String body;
    public long   createdAt;
    public boolean seen;
    public int    sortOrder;
}
