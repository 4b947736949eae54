/*
 * Inflates the chime_edit_text merge layout straight into a parent and binds its text field and
 * icon. The parent serves as the root, because a merge layout has none.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import cz.dorvezo.gui.softphone.R;

/** View binding of layout chime_edit_text (a merge layout). */
public final class ChimeEditTextBinding {
    private final View rootView;
    public final EditText editText;
    public final ImageView iconView;

    private ChimeEditTextBinding(View rootView, EditText editText, ImageView iconView) {
        this.rootView = rootView;
        this.editText = editText;
        this.iconView = iconView;
    }

    public View getRoot() {
        return rootView;
    }

    public static ChimeEditTextBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // The parent must be non-null, because merge content can only be attached to an existing
        // group.
        inflater.inflate(R.layout.chime_edit_text, parent);
        // The lookups search the entire parent, so these IDs need to be unique within it.
        return new ChimeEditTextBinding(parent, parent.findViewById(R.id.edit_text), parent.findViewById(R.id.icon_view));
    }
}
