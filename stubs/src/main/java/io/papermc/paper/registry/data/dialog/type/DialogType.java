// Stand-in for the Paper API type io.papermc.paper.registry.data.dialog.type.DialogType: only the members opvp calls.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public interface DialogType {

    static MultiActionType.Builder multiAction(List<ActionButton> actions) { return new MultiActionType.Builder(actions); }
}
