package mojo;

/**
 * One texture atlas of the "atlas" asset, filled by GameApp.loadAssets: the size of each page and,
 * per entry, its page and its rectangle on that page. The file holds no names; an atlas is found
 * by its position in {@link #NAMES}. Page textures load on first use, page p of atlas i from the
 * image "atlas" + i + "_" + p + ".png".
 */
public final class FigureAsset {

    /** Atlas names in file order: meshes (MeshPart), font glyphs (TextLayout), image bank (Image). */
    private static final String[] NAMES = { "figure", "font", "images" };

    public static FigureAsset[] atlases;

    public int flags;
    public int subflags;
    /** Width and height of each page. */
    public short[] sizes;
    /** Page of each entry. */
    public short[] entries;
    /** x, y, width, height of each entry on its page. */
    public short[] rects;
    /** Loaded pages, null until loaded. */
    public Figure[] figures;
    /** Number of loaded pages. */
    public int usedCount;

    /**
     * Returns the atlas of that name, or null when the name is not in the table or the file holds
     * fewer atlases.
     */
    public static FigureAsset get(String name) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return i < atlases.length ? atlases[i] : null;
            }
        }
        return null;
    }

    /** Loads every page not loaded yet. */
    public void load() {
        for (int page = 0; page < figures.length; page++) {
            if (figures[page] == null) {
                loadPage(page);
            }
        }
    }

    /** Returns the page holding the entry, loading it first if needed. */
    public Figure getPage(int entry) {
        int page = entries[entry];
        if (figures[page] == null) {
            loadPage(page);
        }
        return figures[page];
    }

    /** Deletes the textures of all loaded pages; they load again on next use. */
    public void release() {
        for (int page = 0; page < figures.length; page++) {
            if (figures[page] != null) {
                figures[page].texture.release();
                figures[page] = null;
            }
        }
        usedCount = 0;
    }

    private void loadPage(int page) {
        int index = 0;
        while (atlases[index] != this) {
            index++;
        }
        figures[page] = new Figure(ArrayUtils.openImage("atlas" + index + "_" + page + ".png").createTexture());
        usedCount++;
    }
}
