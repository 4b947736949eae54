/*
 * Inflates the chime_info merge layout straight into a parent and binds its icon, main text and
 * secondary text. A merge layout adds no root view, so the parent is returned as the root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

/** View binding of layout chime_info (a merge layout). */
public final class ChimeInfoBinding {
    private final View rootView;
    public final ImageView infoIcon;
    public final TextView infoText;
    public final TextView secondaryText;

    private ChimeInfoBinding(View rootView, ImageView infoIcon, TextView infoText, TextView secondaryText) {
        this.rootView = rootView;
        this.infoIcon = infoIcon;
        this.infoText = infoText;
        this.secondaryText = secondaryText;
    }

    public View getRoot() {
        return rootView;
    }

    public static ChimeInfoBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // The parent must be non-null, and the merged children are attached to it immediately.
        inflater.inflate(R.layout.chime_info, parent);
        // The lookups search the whole parent, so another child with one of these IDs found
        // earlier would be bound instead.
        return new ChimeInfoBinding(parent, parent.findViewById(R.id.info_icon), parent.findViewById(R.id.info_text),
                parent.findViewById(R.id.secondary_text));
    }
}
