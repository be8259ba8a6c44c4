/*
 * Holds built-in UiTheme constants, read straight from the static fields. The one shown pairs a
 * palette of thirteen colour integers with a colour for each of seven UiTone values, four metric
 * integers and the RAISED elevation. Its tone map comes from Map.of, so it cannot be changed.
 */
package net.galvalor.brecher_core.ui.theme;

import java.util.Map;

import net.galvalor.brecher_core.ui.UiTone;

/**
 * Built-in themes.
 */
public final class UiThemes {
    /** Charcoal surfaces with graphite controls and Cobblemon-like accent colours. */
    public static final UiTheme COBBLEMON_GRAPHITE_CHARCOAL = new UiTheme(
            new UiTheme.Palette(
                    0xA0101012, 0xF0232326, 0xFF2E2E33, 0xFF1B1B1E, 0xFF4A4A52, 0x80000000,
                    0xFFE8E8EC, 0xFF8A8A94, 0xFF3A3A41, 0xFF4B4B54, 0xFF26262A,
                    0xFFFFFFFF, 0xC0A0A0AA),
            Map.of(
                    UiTone.DEFAULT, 0xFFE8E8EC,
                    UiTone.ACCENT, 0xFFE0524A,
                    UiTone.INFORMATION, 0xFF5AA9F0,
                    UiTone.SUCCESS, 0xFF5CCB6E,
                    UiTone.WARNING, 0xFFF2B544,
                    UiTone.DANGER, 0xFFEF5350,
                    UiTone.DISABLED, 0xFF7A7A84),
            new UiTheme.Metrics(2, 12, 2, 20),
            UiElevation.RAISED);

    /**
     * The constructor is private, so the class serves only as a holder of constants.
     */
    private UiThemes() {}
}
