/*
 * Shared Locale constants; the private constructor prevents instances.
 */
package pl.ixranix.common.i18n;

import java.util.Locale;

public final class Locales {

    public static final Locale PL = new Locale("pl", "PL");

    private Locales() {

    }
}
