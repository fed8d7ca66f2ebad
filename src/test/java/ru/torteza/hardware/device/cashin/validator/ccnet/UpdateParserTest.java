/*
 * Checks that UpdateParser.parse cuts the data of an Intel HEX file into blocks of the given size
 * and pads the last block with 0xFF.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.junit.Test;

public class UpdateParserTest {

    /** 20 data lines at block size 256 make two blocks; the second is filled up with 0xFF. */
    @Test
    public void trailingLinesMakeAFilledLastBlock() throws Exception {
        File hex = File.createTempFile("firmware", ".hex");
        hex.deleteOnExit();
        FileWriter w = new FileWriter(hex);
        // The file holds an extended linear address record, then twenty 16-byte data records
        // filled with 0x11, then the end-of-file record.
        w.write(":020000040001F9\n");
        for (int i = 0; i < 20; i++) {
            w.write(String.format(":10%04X00%s00%n", i * 16, "11111111111111111111111111111111"));
        }
        w.write(":00000001FF\n");
        w.close();
        List<UpdateBlock> blocks = UpdateParser.parse(hex, 256);
        assertEquals(2, blocks.size());
        List<Byte> last = blocks.get(1).getData();
        assertEquals(256, last.size());
        // 20 times 16 = 320 bytes: 256 fill the first block and 64 the second, so index 63 is the
        // last data byte and index 64 the first pad byte.
        assertEquals(0x11, (int) last.get(63));
        assertEquals((byte) 0xFF, (byte) last.get(64));
    }
}
