package mojo.play;

import mojo.DataReader;
import mojo.PoolableNode;

/**
 * The game's achievements and leaderboards on the games service, read from the "game" data
 * (type 13); reading it makes it GamesBase.services. Layout: u16 achievement count, then per
 * achievement its id (string) and the value that completes it (int); u16 leaderboard count, then
 * per leaderboard its name (string), its id (string) and its flags (byte).
 */
public final class GameServices extends PoolableNode {
    public Sprite[] items;
    public SnapshotRecord[] leaderboards;

    public boolean hasAchievements() {
        return items.length > 0;
    }

    @Override
    public void readFrom(DataReader in) {
        items = new Sprite[in.readUnsignedShort()];
        for (int i = 0; i < items.length; i++) {
            Sprite item = new Sprite();
            item.id = in.readString();
            item.steps = in.readInt();
            items[i] = item;
        }
        leaderboards = new SnapshotRecord[in.readUnsignedShort()];
        for (int i = 0; i < leaderboards.length; i++) {
            SnapshotRecord board = new SnapshotRecord();
            board.title = in.readString();
            board.id = in.readString();
            board.flags = (byte) in.readByte();
            leaderboards[i] = board;
        }
        GamesBase.services = this;
    }
}
