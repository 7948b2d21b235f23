/*
 * Fragment that shows phone buttons for three card companies and an exit button. Building the view
 * sets the warehouse terminal mode to 5. The exit button sets the mode to 1 and pops the back
 * stack. Each phone button reads a number from a string resource and tries to dial it with an
 * ACTION_CALL intent; any failure shows a toast.
 */
package ralvolia.clearingapp.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.log.FormatUtils;

/**
 * The fragment is the click listener for all four buttons and tells them apart in onClick by
 * reference.
 */
public class PhonesFragment extends Fragment implements View.OnClickListener {
    private Button phoneIsracardButton;
    private Button phoneVisaCalButton;
    private Button phoneLeomiButton;
    private Button exitButton;

    /**
     * Writes terminal mode 1, replacing the 5 set in onCreateView, then pops the back stack.
     */
    private void exitPhoneFragment() {
        FormatUtils.log(false, "PhonesFragment", "exitPhoneFragment");
        ClearingApp.getInstance().getDataWarehouse().setTerminalMode(1);
        getFragmentManager().popBackStack(); // pop the fragment
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FormatUtils.log(false, "PhonesFragment", "onCreateView");

        View view = inflater.inflate(R.layout.phones_list, container, false);
        // If inflation yields null, no listeners are attached and the terminal mode stays
        // unchanged.
        if (view != null) {
            phoneIsracardButton = (Button) view.findViewById(R.id.phoneIconIsracard);
            phoneVisaCalButton = (Button) view.findViewById(R.id.phoneIconVisaCal);
            phoneLeomiButton = (Button) view.findViewById(R.id.phoneIconLeomiCard);
            exitButton = (Button) view.findViewById(R.id.exitPhones);

            phoneIsracardButton.setOnClickListener(this);
            phoneVisaCalButton.setOnClickListener(this);
            phoneLeomiButton.setOnClickListener(this);
            exitButton.setOnClickListener(this);

            ClearingApp.getInstance().getDataWarehouse().setTerminalMode(5); // Phones frame
        }
        return (view);
    }

    @Override
    public void onClick(View v) {
        FormatUtils.log(false, "PhonesFragment", "onClick");

        Uri uri = null;
        String phoneString = null;
        // Buttons are matched by identity against the fields set in onCreateView.
        if (v == phoneIsracardButton) {
            FormatUtils.log(false, "PhonesFragment", "onClick phoneIconIsracard");
            phoneString = getResources().getString(R.string.TelephoneIsracard);
        } else if (v == phoneVisaCalButton) {
            FormatUtils.log(false, "PhonesFragment", "onClick phoneIconVisaCal");
            phoneString = getResources().getString(R.string.TelephoneVisaCal);
        } else if (v == phoneLeomiButton) {
            FormatUtils.log(false, "PhonesFragment", "onClick phoneIconLeomiCard");
            phoneString = getResources().getString(R.string.TelephoneLeomiCard);
        } else if (v == exitButton) {
            FormatUtils.log(false, "PhonesFragment", "onClick exitPhone view");
            exitPhoneFragment();
            return;
        } else {
            // An unknown view leaves phoneString null, and the code still falls through to the
            // call attempt below.
            FormatUtils.log(false, "PhonesFragment", "Error onClick unknown view");
        }

        // Any exception from parsing or from startActivity(callIntent) is logged and reported with the
        // noPhoneOption toast.
        try {
            // The resource string is used as the whole URI. No "tel:" prefix is added and no
            // dashes are removed, unlike in RefusalDialogFragment.callCardCompany.
            uri = Uri.parse(phoneString);
            Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
            startActivity(callIntent);
        } catch (Exception e) {
            FormatUtils.logError(false, "PhonesFragment", "onClick exception " + e.toString());
            Toast t = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.noPhoneOption), Toast.LENGTH_SHORT);
            t.show();
        }
    }
}
