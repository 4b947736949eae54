/*
 * Inflates the icon and content image layout straight into the given parent and binds its two
 * image views. The parent becomes the binding's root, because the layout adds its children to the
 * parent and has no root view of its own.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cz.dorvezo.gui.softphone.R;

/** View binding of layout item_tile (a merge layout). */
public final class ItemTileBinding {
    private final View rootView;
    public final ImageView iconView;
    public final ImageView contentView;

    private ItemTileBinding(View rootView, ImageView iconView, ImageView contentView) {
        this.rootView = rootView;
        this.iconView = iconView;
        this.contentView = contentView;
    }

    public View getRoot() {
        return rootView;
    }

    public static ItemTileBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        inflater.inflate(R.layout.item_tile, parent);
        // The two views are found by searching the whole parent after inflation, so parent must be
        // non-null.
        return new ItemTileBinding(parent, parent.findViewById(R.id.icon_view), parent.findViewById(R.id.content_view));
    }
}
