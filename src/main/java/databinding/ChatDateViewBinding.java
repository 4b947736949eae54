/*
 * Inflates chat_date_view and keeps its FrameLayout root and date text view. inflate optionally
 * attaches that root to the parent.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

/** View binding of layout chat_date_view. */
public final class ChatDateViewBinding {
    private final FrameLayout rootView;
    public final TextView dateText;

    private ChatDateViewBinding(FrameLayout rootView) {
        this.rootView = rootView;
        dateText = rootView.findViewById(R.id.date_text);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ChatDateViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating with attach set to false still uses the parent's layout params and returns the
        // layout's own root, which is then added by hand if asked.
        View root = inflater.inflate(R.layout.chat_date_view, parent, false);
        // parent must be non-null when attachToParent is true.
        if (attachToParent) parent.addView(root);
        // The cast requires the layout's root to be a FrameLayout.
        return new ChatDateViewBinding((FrameLayout) root);
    }
}
