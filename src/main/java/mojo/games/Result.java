package mojo.games;

/**
 * The outcome of reading the saved game: code tags what was read (1 = the game's progress) and
 * bytes holds the data, null when there was none.
 */
public final class Result {
    public final int code;
    public final byte[] bytes;

    private Result(int code, byte[] bytes) {
        this.code = code;
        this.bytes = bytes;
    }

    public static Result create(int code, byte[] bytes) {
        return new Result(code, bytes);
    }
}
