/*
 * Reads the TESTDATA resource through SoundData: a length of 11, then an int, a string and a byte,
 * in that order. A missing resource leaves data null.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SoundDataTest {

    @Test
    public void readsLengthPrefixedFileInItsOwnByteLayout() {
        SoundData file = new SoundData("TESTDATA", 0, 0);
        assertEquals(11, file.length);
        assertEquals(12500, file.readInt());
        assertEquals("SHARK", file.readString());
        assertEquals(127, file.readByte());
    }

    @Test
    public void missingFileLeavesNoData() {
        assertNull(new SoundData("NO_SUCH_FILE", 0, 0).data);
    }
}
