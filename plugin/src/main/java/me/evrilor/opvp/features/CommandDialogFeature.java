/*
 * On Paper servers, replaces the /opvp executor with a wrapper. The wrapper opens a command dialog
 * when a permitted player runs /opvp with no arguments and hands every other call to the previous
 * executor. Install and shutdown are synchronized and keyed by plugin instance, so a second
 * install is a no-op and shutdown undoes only its own wrapper. The dialog's text inputs fill
 * placeholders in the buttons' command templates.
 */
package me.evrilor.opvp.features;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import me.evrilor.opvp.OpvpPlugin;
import me.evrilor.opvp.extension.DialogTranslations;
import net.kyori.adventure.text.Component;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

/** Paper servers: /opvp without arguments opens a dialog whose buttons run the /opvp subcommands. */
public final class CommandDialogFeature {
   /**
    * Identity keys track each plugin instance by reference rather than by equals.
    */
   private static final Map<OpvpPlugin, Wrapper> ACTIVE = new IdentityHashMap<OpvpPlugin, Wrapper>();

   private CommandDialogFeature() {
   }

   public static synchronized void install(final OpvpPlugin plugin) {
      PluginCommand command = plugin.getCommand("opvp");
      // Does nothing when the command is not defined, this plugin already has a wrapper, or the
      // Paper dialog class cannot be loaded.
      if (command == null || ACTIVE.containsKey(plugin) || !paper()) {
         return;
      }
      // The executor in place now is captured; one set later by other code is not seen by the
      // wrapper.
      Wrapper wrapper = new Wrapper(command.getExecutor());
      command.setExecutor(wrapper);
      ACTIVE.put(plugin, wrapper);
   }

   public static synchronized void shutdown(final OpvpPlugin plugin) {
      Wrapper wrapper = ACTIVE.remove(plugin);
      if (wrapper == null) {
         return;
      }
      // Cleared before the executor is restored, so a wrapper still held elsewhere stops opening
      // dialogs.
      wrapper.active = false;
      PluginCommand command = plugin.getCommand("opvp");
      // Restores the old executor only while the wrapper is still in place, leaving any executor
      // set since then alone.
      if (command != null && command.getExecutor() == wrapper) {
         command.setExecutor(wrapper.delegate);
      }
   }

   private static boolean paper() {
      try {
         // Loads the class without initializing it; any Throwable, a linkage error included,
         // counts as no dialog support.
         Class.forName("io.papermc.paper.dialog.Dialog", false, CommandDialogFeature.class.getClassLoader());
         return true;
      } catch (Throwable ignored) {
         return false;
      }
   }

   private static final class Wrapper implements CommandExecutor {
      private final CommandExecutor delegate;
      private volatile boolean active = true;

      Wrapper(CommandExecutor delegate) {
         this.delegate = delegate;
      }

      public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
         // Only a player with opvp.reload who runs /opvp bare gets the dialog.
         if (active && (args == null || args.length == 0) && sender instanceof Player
               && sender.hasPermission("opvp.reload")) {
            ((Player) sender).showDialog(Dialogs.commands());
            return true;
         }
         return delegate != null && delegate.onCommand(sender, command, label, args);
      }
   }

   // Kept apart so servers without the Paper dialog API never load these types.
   private static final class Dialogs {
      private static Dialog commands() {
         List<DialogInput> inputs = new ArrayList<DialogInput>();
         // The input keys file, type, player and seconds are what the $(key) placeholders in the
         // button commands refer to; type starts as pvp and seconds as 0.
         inputs.add(DialogInput.text("file", text("Backup file")).build());
         inputs.add(DialogInput.text("type", text("Cooldown type")).initial("pvp").build());
         inputs.add(DialogInput.text("player", text("Player")).build());
         inputs.add(DialogInput.text("seconds", text("Seconds")).initial("0").build());
         List<ActionButton> buttons = new ArrayList<ActionButton>();
         buttons.add(button("Reload", "opvp reload"));
         buttons.add(button("Create backup", "opvp backup create"));
         buttons.add(button("Load backup", "opvp backup load $(file)"));
         buttons.add(button("Set cooldown", "opvp cooldown set $(type) $(player) $(seconds)"));
         buttons.add(button("Reset cooldown", "opvp cooldown reset $(type) $(player)"));
         buttons.add(button("Info", "opvp info"));
         buttons.add(button("Help", "opvp help"));
         final DialogBase base = DialogBase.builder(text("OPVP commands"))
               .body(List.of(DialogBody.plainMessage(text("Fill in the fields a command needs, then choose it."))))
               .inputs(inputs)
               .build();
         // Two columns, so the seven buttons fill four rows.
         final DialogType type = DialogType.multiAction(buttons).columns(2).build();
         return Dialog.create(factory -> factory.empty().base(base).type(type));
      }

      private static ActionButton button(String label, String command) {
         // Each button is 150 wide, shows its command with a slash as the tooltip, and takes its
         // action from DialogActionBridge for that command text.
         return ActionButton.create(text(label), Component.text("/" + command), 150,
               (DialogAction) DialogActionBridge.actionForCommand(command));
      }

      private static Component text(String english) {
         // Each label goes through DialogTranslations.translateActive with its English text.
         return Component.text(DialogTranslations.translateActive(english));
      }
   }
}
