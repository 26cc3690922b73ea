// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.body.DialogBody: only the members opvp calls.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public interface DialogBody {

    static PlainMessageDialogBody plainMessage(Component contents) { return new PlainMessageDialogBody(contents); }
}
