/*
 * Checks Json's parser and typed getters on the shapes CloudClient reads, a news list and
 * leaderboard rows, and that text of the wrong kind or cut short parses to null.
 */
package mojo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import mojo.util.ObjectList;
import mojo.util.ObjectMap;

/**
 * The cloud replies as CloudClient reads them.
 */
public class JsonTest {

    @Test
    public void readsNewsAndLeaderboardRows() {
        // Covers a URL, a pipe, JSON escapes for newline and é, and an explicit null, which
        // getString returns as null.
        ObjectList news = Json.parseArray("[{\"time\": 60, \"link\": \"http://x/y?a=1\", \"title\": \"T\","
                + " \"message\": \"a|b\\n\\u00e9\", \"picture\": null}]");
        assertEquals(1, news.size);
        ObjectMap item = (ObjectMap) news.items[0];
        assertEquals(60, Json.getInt(item, "time", 0));
        assertEquals("http://x/y?a=1", Json.getString(item, "link"));
        assertEquals("a|b\n\u00e9", Json.getString(item, "message"));
        assertNull(Json.getString(item, "picture"));

        // 4000000000 is larger than an int can hold, so the row's score is read as a string rather
        // than with getInt.
        ObjectMap row = (ObjectMap) Json.parseArray("[{\"me\":1,\"rank\":-3,\"score\":4000000000,\"name\":\"Zo\u00eb\"}]").items[0];
        assertEquals(1, Json.getInt(row, "me", 0));
        assertEquals(-3, Json.getInt(row, "rank", -1));
        assertEquals("4000000000", Json.getString(row, "score"));
        assertEquals(-1, Json.getInt(row, "missing", -1));
    }

    @Test
    public void refusesTextThatIsNotTheKindAsked() {
        assertNull(Json.parseArray("{\"session\":\"s\"}"));
        assertNull(Json.parseObject("[1,2]"));
        assertNull(Json.parseObject("{\"session\":"));
        assertEquals("s", Json.getString(Json.parseObject(" {\"session\":\"s\",\"expires\":0} "), "session"));
    }

    /**
     * The timeout makes a parser that loops on truncated input fail the test instead of stalling
     * the run.
     */
    @Test(timeout = 10000)
    public void refusesTextCutOffAtTheEnd() {
        assertNull(Json.parseArray("[{\"rank\":1},"));
        assertNull(Json.parseArray("["));
        assertNull(Json.parseObject("{/* unclosed *"));
    }
}
