/*
 * Checks the order of version strings: 1.9 before 1.10 by numeric value, 2.0 before 2.0-alpha
 * because it is shorter, and alpha before beta by the text runs "-alpha" and "-beta".
 */
package pl.ixranix.common.i18n;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AlphanumComparatorTest {

    @Test
    public void ordersVersionsByTheirNumbers() {
        List<String> versions = Arrays.asList("10.0", "1.10", "2.0-beta", "1.9.1", "2.0", "1.9", "2.0-alpha");
        versions.sort(new AlphanumComparator());
        assertEquals(Arrays.asList("1.9", "1.9.1", "1.10", "2.0", "2.0-alpha", "2.0-beta", "10.0"), versions);
    }
}
