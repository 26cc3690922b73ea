// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.DialogRegistryEntry: only the members opvp calls.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.type.DialogType;

public interface DialogRegistryEntry {
    DialogBase base();
    DialogType type();

    final class Builder implements DialogRegistryEntry {
        private DialogBase base;
        private DialogType type;

        public Builder base(DialogBase value) { this.base = value; return this; }
        public Builder type(DialogType value) { this.type = value; return this; }
        @Override public DialogBase base() { return base; }
        @Override public DialogType type() { return type; }
    }
}
