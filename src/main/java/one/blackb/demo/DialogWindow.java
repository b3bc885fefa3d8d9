package one.blackb.demo;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Shows a layout as a window centred over one of the activity's views. The window takes no focus,
 * so Back stays with the activity, which dismisses the window itself.
 */
public class DialogWindow {

    private final View anchor;
    private final View content;
    private final PopupWindow popup;

    public DialogWindow(Activity activity, int anchorId, int layoutId) {
        anchor = activity.findViewById(anchorId);
        content = activity.getLayoutInflater().inflate(layoutId, (ViewGroup) anchor, false);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public View findViewById(int id) {
        return content.findViewById(id);
    }

    public void show() {
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
