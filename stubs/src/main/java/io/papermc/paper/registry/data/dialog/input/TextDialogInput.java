// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.input.TextDialogInput: only the members opvp calls.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record TextDialogInput(String key, Component label, String initial) implements DialogInput {

    public static final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(String value) { this.initial = value; return this; }
        public TextDialogInput build() { return new TextDialogInput(key, label, initial); }
    }
}
