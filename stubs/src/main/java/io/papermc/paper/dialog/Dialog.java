// Stand-in for the Paper API type io.papermc.paper.dialog.Dialog: only the members opvp calls, plus the accessors the stand-in server shows.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.RegistryBuilderFactory;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.DialogRegistryEntry;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.util.function.Consumer;
import net.kyori.adventure.dialog.DialogLike;

public interface Dialog extends DialogLike {
    DialogBase base();
    DialogType type();

    static Dialog create(Consumer<RegistryBuilderFactory<Dialog, ? extends DialogRegistryEntry.Builder>> value) {
        DialogRegistryEntry.Builder builder = new DialogRegistryEntry.Builder();
        value.accept(() -> builder);
        if (builder.base() == null || builder.type() == null) throw new IllegalStateException("A dialog needs a base and a type");
        return new Built(builder.base(), builder.type());
    }

    record Built(DialogBase base, DialogType type) implements Dialog {
    }
}
