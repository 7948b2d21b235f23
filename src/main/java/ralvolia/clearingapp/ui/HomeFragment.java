package ralvolia.clearingapp.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;

/**
 * Home menu opening the clearing, history, help and phones screens. In a two-pane setup they go
 * into the contents pane, otherwise into the home container.
 */
public class HomeFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    // constants for this screen
    private static final boolean Enabled = false;

    /**
     * members
     **/
    private Button clearingButton;
    private Button historyButton;
    private Button helpButton;
    private Button phonesButton;

    private LocalDataWarehouse session;

    private boolean twoPanes = false;

    /**
     * returnHome -
     * <p/>
     * looking for home screen and return to that screen.
     */
    private void returnHome() {
        android.support.v4.app.FragmentManager fragmentManager = getFragmentManager();

        final String fragTag = getResources().getString(R.string.homeFragmentName); // initial caller
        // Finds the first back stack entry named with the home fragment name and pops back to it
        // inclusively. Every screen stacked from home is dropped; with no match the stack is left
        // as is.
        int backStackSize = fragmentManager.getBackStackEntryCount();
        for (int i = 0; i < backStackSize; i++) { // looking for home screen
            if (fragTag.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(i).getId(), android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE); // pop inclusive
                break;
            }
        }

        // Hides the soft keyboard when a view has focus, so it does not stay open over the next
        // screen.
        final android.view.View focusedView = getActivity().getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(focusedView.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * replaceFragment -
     * @param newFragment - o object to inflate
     *
     * <p/>
     * inflate the new fragment and make it the home fragment content.
     * For phones existing home fragment will be replaced by the new fragment.
     * For tablets or devices with 2 panes setup  existing fragment will be
     * replaced by the new fragment on the contents pane (only).
     */
    private void replaceFragment(final android.support.v4.app.Fragment newFragment, final String tag) {
        FormatUtils.log(Enabled, "HomeFragment", "replaceFragment " + tag);
        android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        // twoPanes is read in onResume(). Until then it is false, and the home container is used.
        if (twoPanes) {
            ft.replace(R.id.contentsFragment, newFragment, tag);
        } else {
            ft.replace(R.id.homeFragment, newFragment, tag);
        }

        final String fragmentHomeName = getResources().getString(R.string.homeFragmentName);
        // Every opened screen is stacked under the home fragment name, which is the name
        // returnHome searches for.
        ft.addToBackStack(fragmentHomeName);
        ft.commit();
    }

    /**
     * onCreateView -
     *
     * @param inflater           LayoutInflater
     * @param container          ViewGroup
     * @param savedInstanceState Bundle
     * @return View - created view
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        FormatUtils.log(Enabled, "HomeFragment", "onCreateView");
        // Inflate the layout for this fragment
        final android.view.View view = inflater.inflate(R.layout.home_view, container, false);
        if (view != null) {
            // make  ui components ready to attach a click listener to
            clearingButton = (Button) view.findViewById(R.id.clearingButton);
            historyButton = (Button) view.findViewById(R.id.historyButton);
            helpButton = (Button) view.findViewById(R.id.helpButton);
            phonesButton = (Button) view.findViewById(R.id.phonesButton);

            clearingButton.setOnClickListener(this);
            historyButton.setOnClickListener(this);
            helpButton.setOnClickListener(this);
            phonesButton.setOnClickListener(this);
        }

        session = ClearingApp.getInstance().getDataWarehouse(); // terminal session object

        // Mode 1 is the home state that the help and history screens restore on exit.
        session.setTerminalMode(1);

        setRetainInstance(true);

        return view;
    }

    /**
     * onClick -
     *
     * @param v - view from which the click came
     *          handles all buttons clicked
     */
    @Override
    public void onClick(final View v) {
        FormatUtils.log(Enabled, "HomeFragment", "onClick");
        // Runs before every branch, so at most one screen opened from home is stacked at a time.
        returnHome(); // looks for home screen / minimize existing fragments chain
        if (v == clearingButton) {
            FormatUtils.log(Enabled, "HomeFragment", "onClick from clearingButton");
            replaceFragment(new ClearingFragment(), "ClearingFragment");
        } else if (v == historyButton) {
            FormatUtils.log(Enabled, "HomeFragment", "onClick from historyButton");
            replaceFragment(new HistoryListFragment(), "HistoryFragment");
        } else if (v == helpButton) {
            FormatUtils.log(Enabled, "HomeFragment", "onClick from helpButton");
            replaceFragment(new HelpFragment(), "HelpFragment");
        } else if (v == phonesButton) {
            FormatUtils.log(Enabled, "HomeFragment", "onClick from phonesButton");
            replaceFragment(new PhonesFragment(), "PhonesFragment");
        } else {
            FormatUtils.log(Enabled, "HomeFragment", "Error: onClick from unknown source");
        }
    }

    /**
     * onResume -
     *      reopens the clearing screen when a clearing is in progress
     */
    @Override
    public void onResume() {
        FormatUtils.log(Enabled, "HomeFragment", "onResume");

        // Read again on every resume because the pane resource can differ after a configuration
        // change.
        twoPanes = getResources().getBoolean(R.bool.has_two_panes);
        if (session == null) {
            ClearingApp.getInstance().getDataWarehouse();
        }
        // A clearing still enabled and of a type other than 2 reopens the clearing screen on
        // resume.
        if (session.getClearingEnabled() && session.getTerminalMode() != 2) { // was in clearing
            replaceFragment(new ClearingFragment(), "ClearingFragment");
        }

        super.onResume();
    }
}
