/*
 * Tests a whole recording through HostExample.record, and tests the dispatcher and the trigger on
 * their own. With the stubs, each encoded frame becomes one 8-byte sample holding its presentation
 * time, and the recording test expects the file to hold only those samples.
 */
import com.pelmeria.natcorder.Frame;
import com.pelmeria.natcorder.mp4.VideoEncoder;
import com.pelmeria.natrender.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.*;
import java.nio.file.*;
import java.util.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Test
    public void recordsTheFramesBeforeTheEnd () throws Exception {
        List<Long> handles = new ArrayList<>();
        String path = File.createTempFile("recording", ".mp4").getPath();
        assertEquals(path, HostExample.record(path, handles::add, new Frame(1, 5_000, 11), new Frame(2, 9_000, 12),
            new Frame(VideoEncoder.ENCODER_EOS, 0, 0), new Frame(3, 13_000, 13)));
        // Frame 3 comes after the end marker, so none of its handles is expected.
        assertEquals(List.of(11L, 12L), handles);
        // Two samples of 8 bytes, little-endian: 5_000 and 9_000, the times of frames 1 and 2.
        byte[] times = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(5_000).putLong(9_000).array();
        assertArrayEquals(times, Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void dispatchRunsWorkInOrderOnceAContextIsCurrent () {
        RenderDispatch dispatcher = new RenderDispatch();
        StringBuilder ran = new StringBuilder();
        dispatcher.dispatch(() -> ran.append(1));
        dispatcher.dispatch(() -> dispatcher.dispatch(() -> ran.append(3)));
        dispatcher.dispatch(() -> ran.append(2));
        // No context is current on this thread yet
        dispatcher.invoke();
        assertEquals("", ran.toString());
        assertFalse(dispatcher.hasContext());
        var context = HostExample.makeContextCurrent();
        dispatcher.invoke();
        // Job 3 was dispatched while this invoke ran, so it waits for the next one.
        assertEquals("12", ran.toString());
        assertSame(context, dispatcher.getContext());
        dispatcher.invoke();
        assertEquals("123", ran.toString());
        dispatcher.invalidateContext();
        assertFalse(dispatcher.hasContext());
    }

    @Test
    public void triggerWakesOnceForTriggersBeforeAwaitAndWithItsParent () throws Exception {
        RenderTrigger parent = new RenderTrigger();
        RenderTrigger child = new RenderTrigger(parent);
        parent.trigger();
        parent.trigger();
        assertTrue(awaits(parent));
        assertFalse(awaits(parent));
        // The child was never triggered itself, yet wakes from the parent's earlier triggers.
        assertTrue(awaits(child));
    }

    // Whether await returns within half a second
    private static boolean awaits (RenderTrigger trigger) throws Exception {
        Thread thread = new Thread(trigger::await);
        // Daemon, so an await that never returns does not hold the JVM open.
        thread.setDaemon(true);
        thread.start();
        thread.join(500);
        return !thread.isAlive();
    }
}
