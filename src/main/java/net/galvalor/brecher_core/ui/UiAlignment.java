package net.galvalor.brecher_core.ui;

/**
 * How a node places itself inside the slot its parent gives it. A container's own alignment also
 * places its content along its main axis when the content is smaller than the container.
 */
public final class UiAlignment {
    public enum Horizontal { START, CENTER, END, STRETCH }

    public enum Vertical { START, CENTER, END, STRETCH }

    private UiAlignment() {}
}
