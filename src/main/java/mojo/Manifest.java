package mojo;

/**
 * The names of the asset files the program opens by number, and the build's identity. Images
 * and the other files share one table; the game data picks its entries by index, and an index
 * without a name of its own stands for "img/<index>.png".
 */
public final class Manifest {
    public static final String[] imagePaths = new String[89];

    /**
     * Other names the program reads the same table by.
     */
    public static final String[] assets = imagePaths, imageNames = imagePaths, paths = imagePaths, entries = imagePaths;

    /**
     * Sound files by the index the game data gives: "snd/<index>.wav".
     */
    public static final String[] sounds = new String[32];

    /**
     * Render heights to pick from on large screens, best first (see ResolutionPicker).
     */
    public static final int[] resolutions = {1080, 720};

    public static final String product = "net.brinevio.defense";
    public static final String distribution = "googleplay";
    public static final String version = "1.0";

    static {
        for (int i = 0; i < imagePaths.length; i++) {
            imagePaths[i] = "img/" + i + ".png";
        }
        imagePaths[5] = "cfg/overlay";
        imagePaths[66] = "img/tiles.png";
        imagePaths[85] = "img/splash.png";
        imagePaths[86] = "img/news.png";
        imagePaths[87] = "img/signin.png";
        imagePaths[88] = "img/logo.png";
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = "snd/" + i + ".wav";
        }
    }
}
