/*
 * Builds a numbering configuration for code 250 in a temporary folder and asks IdentifyService
 * which operator a number belongs to. It does this once with RangeIdentifier and once with
 * SimpleRangeIdentifier in the chain. The capacity file has three ranges of nine-digit numbers,
 * for operators 1, 2 and 3, and a ten-digit number with prefix 9 is matched by the digits after
 * the 9.
 */
package ru.torteza.services.identify.range;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ru.torteza.services.identify.IdentifyService;

public class RangeIdentifierTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * chain names the identifier class to use; configure is called before update, and both run
     * before any lookup.
     */
    private void configure(String chain) throws Exception {
        File root = tmp.newFolder();
        File ru = new File(root, "250");
        ru.mkdir();
        Files.write(new File(root, "params.properties").toPath(), "default=250\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(ru, "params.properties").toPath(),
                ("number.length=10\nnumber.prefix=9\nchain=" + chain + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(ru, "capacity.csv").toPath(),
                "3\n100000000:159999999:1\n160000000:169999999:2\n260000000:269999999:3\n".getBytes(StandardCharsets.UTF_8));
        IdentifyService.configure(root);
        IdentifyService.update();
    }

    /** A number inside a capacity range gives its operator; one outside every range is unknown. */
    @Test
    public void rangeIdentifierFindsOperator() throws Exception {
        configure("range.RangeIdentifier");
        // 9161234567 gives 161234567, which lies inside 160000000 to 169999999, so the operator is
        // 2; 9261234567 falls in the third range; 201234567 lies between the second and third
        // ranges, so it is UNKNOWN.
        assertEquals(2, IdentifyService.getOperator("9161234567"));
        assertEquals(3, IdentifyService.getOperator((short) 250, "9261234567"));
        assertEquals(IdentifyService.UNKNOWN, IdentifyService.getOperator("9201234567"));
    }

    @Test
    public void simpleRangeIdentifierFindsOperator() throws Exception {
        configure("range.SimpleRangeIdentifier");
        assertEquals(2, IdentifyService.getOperator("9161234567"));
        assertEquals(IdentifyService.UNKNOWN, IdentifyService.getOperator("9201234567"));
    }

    /** The last number of a range that is not the last one still belongs to its operator. */
    @Test
    public void simpleRangeIdentifierFindsOperatorAtRangeEnd() throws Exception {
        configure("range.SimpleRangeIdentifier");
        // 159999999 is the upper end of the first range, and that end is inclusive.
        assertEquals(1, IdentifyService.getOperator("9159999999"));
    }
}
