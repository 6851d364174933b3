// Stand-in for the quick-action popup library (open-source QuickAction popup, not served by any
// registry). The app imported it under four package names; this one class serves all callers,
// with the method names each of them uses. A popup window under the anchor lists the items; a
// tap reports (menu, position, action id) and closes the popup. It shows without animation.
package lib.quickaction.menu;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class ActionMenu {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public interface ActionMenuListener {
        void onItemClick(ActionMenu source, int pos, int actionId);
    }

    public interface ActionMenuOnItemClickListener extends ActionMenuListener {
    }

    public interface DismissListener {
        void onDismiss();
    }

    private final Context context;
    private final LinearLayout list;
    private final PopupWindow popup;
    private int count = 0;
    private ActionMenuListener itemListener;
    private DismissListener dismissListener;

    public ActionMenu(Context context) {
        this(context, HORIZONTAL);
    }

    public ActionMenu(Context context, int orientation) {
        this.context = context;
        list = new LinearLayout(context);
        list.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setStroke(dp(1), 0xFF9E9E9E);
        background.setCornerRadius(dp(6));
        list.setBackground(background);
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(() -> {
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
        });
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public void addItem(ActionMenuItem item) {
        final int pos = count++;
        TextView row = new TextView(context);
        row.setText(item.title);
        row.setTextColor(0xFF212121);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(10), dp(16), dp(10));
        if (item.icon != null) {
            item.icon.setBounds(0, 0, dp(24), dp(24));
            row.setCompoundDrawables(item.icon, null, null, null);
            row.setCompoundDrawablePadding(dp(8));
        }
        row.setOnClickListener(v -> {
            if (itemListener != null) {
                itemListener.onItemClick(this, pos, item.actionId);
            }
            dismiss();
        });
        list.addView(row);
    }

    public void add(ActionMenuItem item) {
        addItem(item);
    }

    public void setItemListener(ActionMenuListener listener) {
        itemListener = listener;
    }

    public void setMenuListener(ActionMenuListener listener) {
        setItemListener(listener);
    }

    public void setOnItemClickListener(ActionMenuOnItemClickListener listener) {
        setItemListener(listener);
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public void show(View anchor) {
        // This stub always drops the popup below the anchor, with no arrow; the QuickAction popup
        // instead picks above or below by the space left on screen.
        popup.showAsDropDown(anchor);
    }

    public void setAnchor(View anchor) {
        show(anchor);
    }

    /** The animation style (4 = reflect); the stand-in has none. */
    public void setAnimStyle(int style) {
    }

    public void setPosition(int style) {
        setAnimStyle(style);
    }

    public void setVisibility(int style) {
        setAnimStyle(style);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
