// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.body.PlainMessageDialogBody: only the members opvp calls.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public record PlainMessageDialogBody(Component contents) implements DialogBody {
}
