/*
 * Help screen that wires its four buttons to itself and, on a click, places a phone call, opens
 * the support page or the web site in a viewer, or leaves the screen. Building the view sets
 * terminal mode 4 on the shared data warehouse, and leaving sets mode 1 again before popping the
 * back stack.
 */
package ralvolia.clearingapp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.log.FormatUtils;

public class HelpFragment extends android.support.v4.app.Fragment implements View.OnClickListener {

    // constants for this screen
    private static final boolean Enabled = false;

    /*
    *   members
    * */
    private Button phoneButton;
    private Button helpPageButton;
    private Button websiteButton;
    private Button exitButton;

    /**
     * exitFragment -
     *      exit this fragment
     * */
    private void exitFragment() {
        // Mode 1 is written before popBackStack, which reverses the most recent back-stack
        // transaction and so returns to the previous screen.
        FormatUtils.log(Enabled, "HelpFragment", "exitPhoneFragment");
        ClearingApp.getInstance().getDataWarehouse().setTerminalMode(1);
        getFragmentManager().popBackStack();
    }

    /**
     * onCreateView -
     * @param inflater - LayoutInflater
     * @param container - ViewGroup
     * @param savedInstanceState  - Bundle
     * @return View - created view
     * */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        FormatUtils.log(Enabled, "HelpFragment", "onCreateView");
        // The container is not attached here (false); the fragment manager adds the returned view
        // itself.
        final View view = inflater.inflate(R.layout.help, container, false);
        // Button wiring and the mode change happen only when inflation produced a view; a null
        // view is returned unchanged.
        if (view != null) {
            phoneButton = (Button) view.findViewById(R.id.phoneRalvolia);
            helpPageButton = (Button) view.findViewById(R.id.helpOpenPage);
            websiteButton = (Button) view.findViewById(R.id.openWebSite);
            exitButton = (Button) view.findViewById(R.id.exitHelp);

            // onClick tells the buttons apart by comparing the clicked view's reference with these
            // fields.
            phoneButton.setOnClickListener(this);
            helpPageButton.setOnClickListener(this);
            websiteButton.setOnClickListener(this);
            exitButton.setOnClickListener(this);

            ClearingApp.getInstance().getDataWarehouse().setTerminalMode(4);
        }

        return view;
    }

    /**
     * onClick - implements conforms
     *      handles all buttons touched events
     * */
    @Override
    public void onClick(final View v) {
        FormatUtils.log(Enabled, "HelpFragment", "onClick");

        if (v == phoneButton) { // starts explicit voice call
            FormatUtils.log(Enabled, "HelpFragment", "onClick phone Acmepay");
            // The resource string is parsed directly as the call Uri, so it must already carry its
            // scheme, such as tel:, for ACTION_CALL to dial it.
            final String phoneNumber = getResources().getString(R.string.TelephoneRalvolia);
            try {
                Uri number = Uri.parse(phoneNumber);
                Intent callIntent = new Intent(Intent.ACTION_CALL, number);
                startActivity(callIntent);
            } catch (Exception e) {
                FormatUtils.logError(Enabled, "HelpFragment", "onClick exception " + e.toString());
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.noPhoneOption), Toast.LENGTH_SHORT).show();
            }
        } else if (v == helpPageButton) { // open the online support page
            FormatUtils.log(Enabled, "HelpFragment", "onClick online help page");

            // ACTION_VIEW with an http Uri leaves the choice of browser to the system.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://support.acmepay.example/"));
            startActivity(intent);
        } else if (v == websiteButton) { // open the company web site
            FormatUtils.log(Enabled, "HelpFragment", "onClick web site");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://www.acmepay.example/"));
            startActivity(intent);
        } else if (v == exitButton) { // exit this fragment
            FormatUtils.log(Enabled, "HelpFragment", "onClick exitPhone view");
            exitFragment();
        } else {
            // A click from any other view is only logged; nothing else changes.
            FormatUtils.log(Enabled, "HelpFragment", "Error onClick unknown view");
        }
    }
}
