/*
 * Describes a modal dialog: its title, the content function that gets a UiModalContext on every
 * build, its window, how it may be dismissed and what runs when it closes. It is made only through
 * builder(title, content), which rejects a null title or content. Setters also reject null, so
 * every getter of a built spec returns a value.
 */
package net.galvalor.brecher_core.ui.screen;

import java.util.Objects;
import java.util.function.Function;

import net.galvalor.brecher_core.ui.UiNode;
import net.minecraft.network.chat.Component;

/**
 * A modal dialog: its title, content function, window, dismiss policy and close handler.
 */
public final class UiModalSpec {
    private final Component title;
    private final Function<UiModalContext, UiNode> content;
    private final UiWindowSpec window;
    private final ModalDismissPolicy dismissPolicy;
    private final Runnable onClose;

    private UiModalSpec(Builder b) {
        this.title = b.title;
        this.content = b.content;
        this.window = b.window;
        this.dismissPolicy = b.dismissPolicy;
        this.onClose = b.onClose;
    }

    public static Builder builder(Component title, Function<UiModalContext, UiNode> content) {
        return new Builder(title, content);
    }

    public Component title() { return title; }
    public Function<UiModalContext, UiNode> content() { return content; }
    public UiWindowSpec window() { return window; }
    public ModalDismissPolicy dismissPolicy() { return dismissPolicy; }
    public Runnable onClose() { return onClose; }

    public static final class Builder {
        private final Component title;
        private final Function<UiModalContext, UiNode> content;
        /**
         * By default a modal is a titled dialog of COMPACT width (at most 220 pixels), with the
         * other window defaults of UiWindowSpec.Builder.
         */
        private UiWindowSpec window = UiWindowSpec.dialog(UiWindowSize.COMPACT).build();
        /**
         * ESCAPE is the only policy, so by default the Escape key and a title-bar close button can
         * dismiss the modal.
         */
        private ModalDismissPolicy dismissPolicy = ModalDismissPolicy.ESCAPE;
        /**
         * No-op default, so closing always has a handler to run.
         */
        private Runnable onClose = () -> {};

        private Builder(Component title, Function<UiModalContext, UiNode> content) {
            this.title = Objects.requireNonNull(title);
            this.content = Objects.requireNonNull(content);
        }

        public Builder window(UiWindowSpec window) { this.window = Objects.requireNonNull(window); return this; }
        public Builder dismissPolicy(ModalDismissPolicy policy) { this.dismissPolicy = Objects.requireNonNull(policy); return this; }
        public Builder onClose(Runnable onClose) { this.onClose = Objects.requireNonNull(onClose); return this; }

        /**
         * Each call returns a new spec from the builder's current fields.
         */
        public UiModalSpec build() {
            return new UiModalSpec(this);
        }
    }
}
