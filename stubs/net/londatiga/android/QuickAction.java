/*
 * Stand-in for the QuickAction library's popup (the library can't be had here): a popup window
 * below the anchor view with one entry per added ActionItem, in the order added. Tapping an entry
 * closes the popup and reports its position to the listener (the position is its action id too).
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final LinearLayout track;
    private final PopupWindow window;
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        this.context = context;
        track = new LinearLayout(context);
        track.setOrientation(LinearLayout.HORIZONTAL);
        window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem item) {
        final int pos = track.getChildCount();
        TextView entry = new TextView(context);
        entry.setText(item.getTitle());
        entry.setTextColor(Color.WHITE);
        entry.setPadding(16, 8, 16, 8);
        entry.setCompoundDrawablesWithIntrinsicBounds(null, item.getIcon(), null, null);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                if (listener != null) {
                    // Passes the position as the action id, where the library passes the id set on
                    // the ActionItem.
                    listener.onItemClick(QuickAction.this, pos, pos);
                }
            }
        });
        track.addView(entry);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // Always opens below the anchor; the library opens above it when there is more room there.
        window.showAsDropDown(anchor);
    }
}
