package ralvolia.clearingapp.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ralvolia.clearingapp.R;
import ralvolia.clearingapp.log.FormatUtils;

public class ContentFragment extends android.support.v4.app.Fragment {
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ContentFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        FormatUtils.log(false, "ContentFragment", "onCreateView");
        setRetainInstance(true);
        // The layout is inflated without attaching it to the container, because the caller
        // attaches the returned view itself.
        return inflater.inflate(R.layout.empty_content, container, false);
    }
}
