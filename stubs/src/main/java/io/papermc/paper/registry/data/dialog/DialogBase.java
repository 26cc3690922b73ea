// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.DialogBase: only the members opvp calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import java.util.List;
import net.kyori.adventure.text.Component;

/**
 * Paper's DialogBase also has an external title, escape closing, pause and after-action settings,
 * but here only title, body and inputs exist.
 */
public record DialogBase(Component title, List<DialogBody> body, List<DialogInput> inputs) {

    public static Builder builder(Component title) { return new Builder(title); }

    public static final class Builder {
        private final Component title;
        private List<DialogBody> body = List.of();
        private List<DialogInput> inputs = List.of();

        private Builder(Component title) { this.title = title; }

        public Builder body(List<? extends DialogBody> value) { this.body = List.copyOf(value); return this; }
        public Builder inputs(List<? extends DialogInput> value) { this.inputs = List.copyOf(value); return this; }
        public DialogBase build() { return new DialogBase(title, body, inputs); }
    }
}
