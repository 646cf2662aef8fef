/*
 * Checks how CommandResult splits a reply into data and status bytes, both with an expected tail
 * and without one.
 */
package app.ble.link;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class CommandResultTest {

    @Test
    public void matchesExpectedTail() {
        byte[] reply = {0x11, 0x22, (byte) 0x90, 0x00};
        // With the expected tail 90 00, the reply 11 22 90 00 matches, so resultCode is 1 and the
        // two bytes before the tail become prefixData.
        CommandCallback.CommandResult pass = new CommandCallback.CommandResult(reply, new byte[]{(byte) 0x90, 0x00});
        assertEquals(1, pass.resultCode);
        assertTrue(pass.isSuccess());
        assertArrayEquals(new byte[]{0x11, 0x22}, pass.prefixData);
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, pass.statusBytes);

        CommandCallback.CommandResult fail = new CommandCallback.CommandResult(reply, new byte[]{0x6A, (byte) 0x82});
        assertEquals(-1, fail.resultCode);
        assertFalse(fail.isSuccess());

        // A one-byte reply cannot end with a two-byte tail, so the result is -1 and nothing is
        // thrown.
        CommandCallback.CommandResult tooLong = new CommandCallback.CommandResult(new byte[]{0x00}, new byte[]{0x00, 0x00});
        assertEquals(-1, tooLong.resultCode);
    }

    @Test
    public void withoutExpectationOnlyStatusIsRead() {
        CommandCallback.CommandResult r = new CommandCallback.CommandResult(new byte[]{(byte) 0x90, 0x00}, null);
        // Without an expectation, resultCode is 0 and no prefix is kept. A reply shorter than two
        // bytes gets FF in front of its status, so 61 reads as FF 61.
        assertEquals(0, r.resultCode);
        assertTrue(r.isSuccess());
        assertNull(r.prefixData);

        CommandCallback.CommandResult one = new CommandCallback.CommandResult(new byte[]{0x61}, null);
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x61}, one.statusBytes);
    }
}
