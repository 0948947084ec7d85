/*
 * Orders strings such as version numbers. compare splits both strings into maximal runs of digits
 * or of non-digits with run, then walks the runs in pairs. Two digit runs are compared by value
 * through BigInteger, so there is no limit on their length, and any other pair goes to
 * textComparator. The first pair that differs decides the result.
 */
package pl.ixranix.common.i18n;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares strings run by run: runs of digits by their numeric value, other runs with the given
 * comparator, so "1.9" comes before "1.10".
 */
public class AlphanumComparator implements Comparator<String> {

    private final Comparator<String> textComparator;

    public AlphanumComparator() {
        this(Comparator.<String>naturalOrder());
    }

    public AlphanumComparator(Comparator<String> textComparator) {
        this.textComparator = textComparator;
    }

    @Override
    public int compare(String s1, String s2) {
        int i1 = 0;
        int i2 = 0;
        // A null string throws on length(). An empty string skips the loop and sorts before any
        // non-empty one.
        while (i1 < s1.length() && i2 < s2.length()) {
            String run1 = run(s1, i1);
            String run2 = run(s2, i2);
            i1 += run1.length();
            i2 += run2.length();
            // Because the values are equal, "01" and "1" match, so "v01" and "v1" compare as
            // equal. A digit run set against a text run goes to textComparator.
            int result = Character.isDigit(run1.charAt(0)) && Character.isDigit(run2.charAt(0))
                    ? new BigInteger(run1).compareTo(new BigInteger(run2))
                    : textComparator.compare(run1, run2);
            if (result != 0) {
                return result;
            }
        }
        // The string with characters left over comes last.
        return Integer.compare(s1.length() - i1, s2.length() - i2);
    }

    private static String run(String s, int start) {
        // Callers pass only start values below the length, so the run holds at least the character
        // at start.
        boolean digits = Character.isDigit(s.charAt(start));
        int end = start + 1;
        while (end < s.length() && Character.isDigit(s.charAt(end)) == digits) {
            end++;
        }
        return s.substring(start, end);
    }
}
