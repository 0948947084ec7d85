package pl.ixranix.common.i18n;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * Compares strings by the rules of a locale, through a Collator of the given strength.
 */
public class LocalizedComparator implements Comparator<String> {

    private final Collator collator;

    public LocalizedComparator(Locale locale, int strength) {
        collator = Collator.getInstance(locale);
        collator.setStrength(strength);
    }

    @Override
    public int compare(String s1, String s2) {
        return collator.compare(s1, s2);
    }
}
