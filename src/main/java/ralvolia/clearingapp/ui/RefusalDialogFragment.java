/*
 * Dialog that shows a title, a supplier number, a card company name and a phone button, and
 * collects a confirmation code. The title, phone and supplier number travel in the arguments
 * bundle set by newInstance. Tapping the phone button dials the number. Submitting stores the code
 * in the shared data warehouse, copies the stored login and card details into a ClearingItemData,
 * sends it to httpService as command 20 and closes the dialog.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.communication.httpService;
import ralvolia.clearingapp.data.ClearingItemData;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;

public class RefusalDialogFragment extends DialogFragment {

    /**
     * Assigned in onCreateView and read by submitConfirmation, so submitting only works after the
     * view exists.
     */
    private EditText confirmationField;
    /**
     * Overwritten by every newInstance call, and only that method writes it.
     */
    private static RefusalDialogFragment instance;
    private LocalDataWarehouse clearingData;

    final void callCardCompany() {
        FormatUtils.log(false, "RefusalDialogFragment", "Call");

        String phone = getPhone();
        // getPhone yields "" for a missing or null argument, and then nothing is dialed. For
        // example, the phone "12-34-56" becomes "tel:123456".
        if (!TextUtils.isEmpty(phone)) {
            String tel = "tel:" + phone.replaceAll("-", "");
            Uri uri = null;
            try {
                uri = Uri.parse(tel);
                Intent callIntent = new Intent(Intent.ACTION_CALL, uri);
                startActivity(callIntent);
            } catch (Exception e) {
                FormatUtils.logError(false, "RefusalDialogFragment", "onClick exception " + e.toString());
                Toast t = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.noPhoneOption), Toast.LENGTH_SHORT);
                t.show();
            }
        }
    }

    final void submitConfirmation() {
        FormatUtils.log(false, "RefusalDialogFragment", "submitConformationNumber");

        // The typed code is stored as the warehouse confirmation number as is, with no emptiness or
        // format check.
        clearingData.setConfirmationNumber(confirmationField.getText().toString());
        // The order matters because submitRequest reads the confirmation number back from the
        // warehouse, so it must be stored first.
        submitRequest();
    }

    private void submitRequest() {
        FormatUtils.log(false, "RefusalDialogFragment", "submitRequest");

        // Every field is read from the warehouse at send time, so the item carries the login, card
        // and amount values stored at that moment. The authorization number is the code that
        // submitConfirmation just stored.
        ClearingItemData itemData = new ClearingItemData();

        itemData.setUserName(clearingData.getLoginName());
        itemData.setPassword(clearingData.getPassword());
        itemData.setTerminalId(clearingData.getTerminalNumber());

        itemData.setRegistrationNumber(clearingData.getRegistrationNumber());
        itemData.setCardNumber(clearingData.getCardNumber());
        itemData.setCardTrack(clearingData.getCardTrack());
        itemData.setCardValidity(clearingData.getCardValidity());
        itemData.setCvv(clearingData.getCvv());
        itemData.setUserId(clearingData.getUserId());
        itemData.setDetails(clearingData.getDetails());
        itemData.setAmount(clearingData.getAmount());
        itemData.setFirstAmount(clearingData.getFirstAmount());
        itemData.setOtherAmount(clearingData.getOtherAmount());
        itemData.setCreditAmount(clearingData.getCreditAmount());
        itemData.setPaymentCount(clearingData.getPaymentCount());
        itemData.setCurrency(clearingData.getCurrency());
        itemData.setPaymentType(clearingData.getPaymentType());
        itemData.setAuthorizationNumber(clearingData.getConfirmationNumber());
        Intent intent = new Intent(getActivity(), httpService.class);

        // Command 20 carries the whole item in the clearingItemNewData extra, and no reply is
        // awaited here.
        intent.putExtra("commandsCodes", 20);
        intent.putExtra("clearingItemNewData", itemData);

        getActivity().startService(intent);

        // dismiss() runs only after the service has been started with the item.
        dismiss();

    }

    public static RefusalDialogFragment newInstance(String title,
                                                    String phone, String supplierNum) {
        FormatUtils.log(false, "RefusalDialogFragment", "newInstance: " + phone + " " + supplierNum);
        instance = new RefusalDialogFragment();
        instance.setStyle(STYLE_NO_TITLE, 0);
        // Arguments survive the re-creation of the fragment, unlike fields, so the three values
        // are kept in the bundle.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("phone", phone);
        args.putString("supplierNum", supplierNum);

        instance.setArguments(args);

        return (instance);
    }

    /**
     * getString with a default returns "" when the key is missing or mapped to null; the same
     * holds for the two getters below.
     */
    public String getTitle() {
        return getArguments().getString("title", "");
    }

    public String getPhone() {
        return getArguments().getString("phone", "");
    }

    public String getSupplierNum() {
        return getArguments().getString("supplierNum", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FormatUtils.log(false, "RefusalDialogFragment", "onCreateView");

        // The array is indexed from zero, while company codes start at 1.
        final String[] cards = getResources().getStringArray(R.array.card_company_array);

        int cardCompany;

        try {
            // A null or non-numeric company code makes parseInt throw, and the -1 that follows
            // keeps the subtitle from being set.
            cardCompany = Integer.parseInt(clearingData.getCardCompanyCode());
        } catch (Exception e) {
            FormatUtils.log(false, "RefusalDialogFragment", "parse getCardClearingCompany exception" + e.toString());
            cardCompany = -1;
        }

        View view = inflater.inflate(R.layout.refusal_request, container, false);
        if (view != null) {

            TextView txtTitleID = (TextView) view.findViewById(R.id.txtTitleRefusalID);
            String title = getTitle();
            // An empty title keeps the text from the layout.
            if (!TextUtils.isEmpty(title)) {
                txtTitleID.setText(title);
            }

            TextView txtRefusalTermNumber = (TextView) view.findViewById(R.id.textViewRefusalTermNumber);
            txtRefusalTermNumber.setText(getResources().getString(R.string.txtRefusalTermNumber) + " : " + getSupplierNum());

            TextView txtRefusalSubTitle = (TextView) view.findViewById(R.id.textViewRefusalSubTitle);
            // Only codes 1 to 6 pick a name; for example, code "3" shows cards[2]. The array needs
            // at least six entries for code 6, and any other code leaves the subtitle as the
            // layout has it.
            if (cardCompany > 0 && cardCompany <= 6)
                txtRefusalSubTitle.setText(getResources().getString(R.string.txtRefusalSubTitle) + "\n" + cards[cardCompany - 1]);

            Button cardCompanyID = (Button) view.findViewById(R.id.phoneCardCompany);
            // The button shows the phone as given, dashes included; callCardCompany strips them
            // only when dialing.
            cardCompanyID.setText(getPhone());

            cardCompanyID.setOnClickListener(new CardCompanyClickListener(this));

            Button exitButtonID = (Button) view.findViewById(R.id.exit);
            exitButtonID.setOnClickListener(new RefusalExitListener(this));

            Button submitButtonID = (Button) view.findViewById(R.id.submit);
            submitButtonID.setOnClickListener(new RefusalSubmitListener(this));

            confirmationField = (EditText) view.findViewById(R.id.ConformationNumberID);
        }

        return (view);
    }

    @Override
    public void onAttach(Activity activity) {
        FormatUtils.log(false, "RefusalDialogFragment", "onAttach");

        // Set here because the view-building onCreateView(...) and the submit path both read clearingData.
        clearingData = ClearingApp.getInstance().getDataWarehouse();

        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();

        FormatUtils.log(false, "RefusalDialogFragment", "onStart");

        // Fixes the window to the refusal_dialog dimensions. This is skipped when getDialog() is null.
        if (getDialog() != null) {
            int dialog_width = getResources().getDimensionPixelSize(R.dimen.refusal_dialog_width);
            int dialog_height = getResources().getDimensionPixelSize(R.dimen.refusal_dialog_height);

            getDialog().getWindow().setLayout(dialog_width, dialog_height);
        }
    }
}
