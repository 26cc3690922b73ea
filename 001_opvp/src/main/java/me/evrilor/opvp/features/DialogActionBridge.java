/*
 * Builds a Paper dialog action that runs a command. The Paper and Adventure classes are found by
 * name at call time, so this class loads without either type present.
 */
package me.evrilor.opvp.features;

import java.lang.reflect.InvocationTargetException;

final class DialogActionBridge {
    private static final String DIALOG_ACTION = "io.papermc.paper.registry.data.dialog.action.DialogAction";
    private static final String CLICK_EVENT = "net.kyori.adventure.text.event.ClickEvent";

    private DialogActionBridge() {}

    /**
     * Text containing $( is passed as is to commandTemplate. Anything else gets a leading slash
     * and becomes a run-command click event inside a static action. The command must not be null.
     */
    static Object actionForCommand(String command) {
        try {
            ClassLoader loader = DialogActionBridge.class.getClassLoader();
            Class<?> dialogAction = Class.forName(DIALOG_ACTION, false, loader);
            if (command.contains("$(")) {
                return dialogAction.getMethod("commandTemplate", String.class).invoke(null, command);
            }

            Class<?> clickEventClass = Class.forName(CLICK_EVENT, false, loader);
            Object clickEvent = clickEventClass
                    .getMethod("runCommand", String.class)
                    .invoke(null, "/" + command);
            return dialogAction.getMethod("staticAction", clickEventClass).invoke(null, clickEvent);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException("Could not create dialog command action", cause);
        } catch (ReflectiveOperationException ex) {
            // Missing classes or methods end up here as an IllegalStateException.
            throw new IllegalStateException("Could not create dialog command action", ex);
        }
    }
}
