/*
 * Inflates the meeting control bar and keeps its root together with its five buttons. The
 * constructor finds each button by id inside that root, so the binding only reaches views of this
 * one inflated layout.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.android.material.button.MaterialButton;

import cz.dorvezo.gui.softphone.R;

/** View binding of layout meeting_controls. */
public final class MeetingControlsBinding {
    private final LinearLayout rootView;
    public final MaterialButton micButton;
    public final MaterialButton videoButton;
    public final MaterialButton recordButton;
    public final MaterialButton moreButton;
    public final ImageButton endButton;

    private MeetingControlsBinding(LinearLayout rootView) {
        this.rootView = rootView;
        micButton = rootView.findViewById(R.id.mic_button);
        videoButton = rootView.findViewById(R.id.video_button);
        recordButton = rootView.findViewById(R.id.record_button);
        moreButton = rootView.findViewById(R.id.more_button);
        endButton = rootView.findViewById(R.id.end_button);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MeetingControlsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing false still gives the root the parent's layout params without adding it. The
        // cast requires the layout's root to be a LinearLayout.
        View root = inflater.inflate(R.layout.meeting_controls, parent, false);
        // The root is added by hand only when asked, so parent must be non-null whenever
        // attachToParent is true.
        if (attachToParent) parent.addView(root);
        return new MeetingControlsBinding((LinearLayout) root);
    }
}
