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

    private ChimeInfoBinding(View rootView) {
        this.rootView = rootView;
        infoIcon = rootView.findViewById(R.id.info_icon);
        infoText = rootView.findViewById(R.id.info_text);
        secondaryText = rootView.findViewById(R.id.secondary_text);
    }

    public View getRoot() {
        return rootView;
    }

    public static ChimeInfoBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        inflater.inflate(R.layout.chime_info, parent);
        return new ChimeInfoBinding(parent);
    }
}
