/*
 * Fragment whose view is the empty_magazine layout, inflated without attaching it to the container
 * because the fragment system adds the returned view itself.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.activities.LifecycleFragment;
import flipboard.core.R;

/**
 * Shown when a magazine is empty.
 */
public class EmptyMagazineFragment extends LifecycleFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.empty_magazine, container, false);
    }
}
