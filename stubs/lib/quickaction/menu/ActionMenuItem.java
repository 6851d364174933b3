// Stand-in for the quick-action popup library's menu item (open-source QuickAction popup, not
// served by any registry): an id, a title and an icon.
package lib.quickaction.menu;

import android.graphics.drawable.Drawable;

public class ActionMenuItem {

    final int actionId;
    final String title;
    final Drawable icon;

    public ActionMenuItem(int actionId, String title, Drawable icon) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
    }
}
