/*
 * Inflates the chime_dual_button merge layout straight into a parent and binds its two buttons. A
 * merge layout has no root of its own, so the parent serves as the root.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;

import cz.dorvezo.gui.softphone.R;

/** View binding of layout chime_dual_button (a merge layout). */
public final class ChimeDualButtonBinding {
    private final View rootView;
    public final MaterialButton leftButton;
    public final MaterialButton rightButton;

    private ChimeDualButtonBinding(View rootView, MaterialButton leftButton, MaterialButton rightButton) {
        this.rootView = rootView;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
    }

    public View getRoot() {
        return rootView;
    }

    public static ChimeDualButtonBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // A merge layout must be inflated into a non-null parent and attached at once, which this
        // two-argument inflate does.
        inflater.inflate(R.layout.chime_dual_button, parent);
        // The buttons are looked up across the whole parent, so another child with the same ID
        // found first would be bound instead.
        return new ChimeDualButtonBinding(parent, parent.findViewById(R.id.left_button), parent.findViewById(R.id.right_button));
    }
}
