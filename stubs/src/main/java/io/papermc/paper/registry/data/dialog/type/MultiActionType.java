// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.type.MultiActionType: only the members opvp calls.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public record MultiActionType(List<ActionButton> actions, int columns) implements DialogType {

    public static final class Builder {
        private final List<ActionButton> actions;
        private int columns = 2;

        Builder(List<ActionButton> actions) { this.actions = List.copyOf(actions); }

        public Builder columns(int value) { this.columns = value; return this; }
        public MultiActionType build() { return new MultiActionType(actions, columns); }
    }
}
