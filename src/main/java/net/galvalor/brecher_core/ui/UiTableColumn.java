/*
 * A column with a fixed width; fixed(width) just calls the record constructor.
 */
package net.galvalor.brecher_core.ui;

public record UiTableColumn(int width) {
    public static UiTableColumn fixed(int width) {
        return new UiTableColumn(width);
    }
}
