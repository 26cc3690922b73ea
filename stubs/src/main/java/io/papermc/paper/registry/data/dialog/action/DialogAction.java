// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.action.DialogAction: only the members opvp calls.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickEvent;

public interface DialogAction {

    /** A command with $(key) placeholders filled from the dialog's inputs. */
    static CommandTemplateAction commandTemplate(String template) { return new CommandTemplateAction(template); }

    static StaticAction staticAction(ClickEvent value) { return new StaticAction(value); }

    record CommandTemplateAction(String template) implements DialogAction {
    }

    record StaticAction(ClickEvent value) implements DialogAction {
    }
}
