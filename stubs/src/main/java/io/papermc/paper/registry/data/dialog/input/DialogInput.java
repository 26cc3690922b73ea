// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.input.DialogInput: only the members opvp calls.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface DialogInput {
    String key();

    static TextDialogInput.Builder text(String key, Component label) { return new TextDialogInput.Builder(key, label); }
}
