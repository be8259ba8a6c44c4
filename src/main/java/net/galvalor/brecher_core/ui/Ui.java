package net.galvalor.brecher_core.ui;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;

/**
 * Factories for every node kind.
 */
public final class Ui {
    private Ui() {}

    /** Children top to bottom. */
    public static UiNode column(UiNode... children) {
        return container(UiNode.Kind.COLUMN, children);
    }

    /** Children left to right. */
    public static UiNode row(UiNode... children) {
        return container(UiNode.Kind.ROW, children);
    }

    /** Children layered in the same box, each placed by its own alignment. */
    public static UiNode stack(UiNode... children) {
        return container(UiNode.Kind.STACK, children);
    }

    /** A column drawn on a bordered surface. */
    public static UiNode section(UiNode... children) {
        return container(UiNode.Kind.SECTION, children);
    }

    /** A column grouping the controls of a dialog. */
    public static UiNode form(UiNode... children) {
        return container(UiNode.Kind.FORM, children);
    }

    /** Children in equal-width columns, row by row. */
    public static UiNode grid(int columns, UiNode... children) {
        return UiNode.builder(UiNode.Kind.GRID).columns(columns).children(children).build();
    }

    /** Children arranged by the breakpoint of {@code spec} that fits the available width. */
    public static UiNode adaptive(UiAdaptiveSpec spec, UiNode... children) {
        return UiNode.builder(UiNode.Kind.ADAPTIVE).adaptive(Objects.requireNonNull(spec)).children(children).build();
    }

    public static UiNode heading(Component text) {
        return UiNode.builder(UiNode.Kind.HEADING).text(text).build();
    }

    /** One line of text. */
    public static UiNode text(Component text) {
        return UiNode.builder(UiNode.Kind.TEXT).text(text).build();
    }

    /** Text wrapped at word boundaries to the width it is given. */
    public static UiNode wrappedText(Component text) {
        return UiNode.builder(UiNode.Kind.WRAPPED_TEXT).text(text).build();
    }

    public static UiNode badge(Component text, UiTone tone) {
        return UiNode.builder(UiNode.Kind.BADGE).text(text).tone(tone).build();
    }

    /** A button that runs {@code onClick} when activated while enabled. */
    public static UiNode button(UiKey key, Component label, Runnable onClick) {
        return UiNode.builder(UiNode.Kind.BUTTON).key(key).text(label).action(Objects.requireNonNull(onClick)).build();
    }

    public static UiNode spacer(int width, int height) {
        return UiNode.builder(UiNode.Kind.SPACER).size(width, height).build();
    }

    /** Rows (usually {@link #tableRow}) whose cells take the given column widths. */
    public static UiNode table(List<UiTableColumn> columns, UiNode... rows) {
        return UiNode.builder(UiNode.Kind.TABLE).tableColumns(columns).children(rows).build();
    }

    public static UiNode tableRow(UiNode... cells) {
        return container(UiNode.Kind.TABLE_ROW, cells);
    }

    /** A one-pixel line filling the height of its row. */
    public static UiNode verticalDivider() {
        return UiNode.builder(UiNode.Kind.DIVIDER).size(1, 0).build();
    }

    /** A node drawn by {@code painter}, with the given preferred size. */
    public static UiNode custom(UiKey key, int preferredWidth, int preferredHeight, UiPainter painter) {
        return UiNode.builder(UiNode.Kind.CUSTOM).key(key).size(preferredWidth, preferredHeight)
                .painter(Objects.requireNonNull(painter)).build();
    }

    private static UiNode container(UiNode.Kind kind, UiNode... children) {
        return UiNode.builder(kind).children(children).build();
    }
}
