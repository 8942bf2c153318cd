package mojo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tasks other threads hand to the game thread (DispatchTask events).
 */
public class ArrayUtilsTest {

    @Test
    public void queuedTasksRunAtTheNextFlushInOrder() throws InterruptedException {
        StringBuilder log = new StringBuilder();
        Thread worker = new Thread(() -> ArrayUtils.runLater(() -> log.append('a')));
        worker.start();
        worker.join();
        ArrayUtils.runLater(() -> {
            log.append('b');
            // queued while flushing: waits for the next frame
            ArrayUtils.runLater(() -> log.append('c'));
        });
        assertEquals("", log.toString());
        ArrayUtils.flush();
        assertEquals("ab", log.toString());
        ArrayUtils.flush();
        assertEquals("abc", log.toString());
    }
}
