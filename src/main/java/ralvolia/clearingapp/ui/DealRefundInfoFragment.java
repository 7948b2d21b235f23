package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.R;
import ralvolia.clearingapp.communication.NotificationCallback;
import ralvolia.clearingapp.communication.NotificationReceiver;
import ralvolia.clearingapp.communication.httpService;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;
import ralvolia.clearingapp.media.CardReader;
import ralvolia.clearingapp.media.YKeyKeyboard;
import ralvolia.clearingapp.ui.text.CardNumberTextWatcher;

/**
 * Asks for the delete password and the card, checks the card's last four digits against the shown
 * deal, and reports the outcome to the DealDetailsFragment that was current when its view was
 * built. Card data can also arrive from the card reader through broadcasts.
 */
public class DealRefundInfoFragment  extends DialogFragment implements NotificationCallback{

    RefundResultListener resultListener;
    private EditText passwordInput;
    private EditText cardNumberInput;
    private EditText cardCvvInput;
    private TextView  cardNumberLabel;

    private String deletePassword;
    private String cardNumberCaption;

    private LocalDataWarehouse deal;

    private static DealRefundInfoFragment instance = null;

    // card reader related stuff
    private CardReader cardReader;

    private YKeyKeyboard yKeyKeyboard;

    // Intent Service related stuff
    // ----------------------------
    private NotificationReceiver commandReceiver = null;

    /**
     * Created once and reused for every refund, so its fields survive between showings. onStart() resets
     * the card track and the card and password inputs.
     */
    public static DealRefundInfoFragment getInstance() {
        if (instance == null) {
            instance = new DealRefundInfoFragment();
            instance.setStyle(STYLE_NO_TITLE, 0);
        }
        return instance;
    }

    /**
     * Checks in order: both fields filled, password equal to the stored one, at least five digits,
     * and the last four equal to the deal's card number. Each failure shows one error and returns
     * false.
     */
    final boolean checkValues() {
        /* confirm the password and that the card number matches the deal */

        FormatUtils.log(false, "DealRefundInfoFragment", "CheckValues");

        String pKey = passwordInput.getText().toString();
        String cNo =  cardNumberInput.getText().toString();
        String cCVV =  cardCvvInput.getText().toString();

        if (TextUtils.isEmpty(pKey) || TextUtils.isEmpty(cNo)){
            showErrorMessage(getResources().getString(R.string.refusalErrorEmpty));
            return false;
        }
        // Hyphens are removed before the length and suffix checks, so "12-34-5678" becomes
        // "12345678".
        cNo = cNo.replaceAll("-", "");

        if (!pKey.equals(deletePassword)) {
            showErrorMessage(getResources().getString(R.string.refusalErrorWrongPassword));
            return false;
        }
        // At least five characters are required. Four would pass the suffix check with only the
        // stored digits typed.
        if (cNo.length() < 5) {
            showErrorMessage(getResources().getString(R.string.refusalErrorWrongCard));
            return false;
        }
        if (!(cNo.substring(cNo.length() - 4).equals(deal.getCardNumber()))) {
            showErrorMessage(getResources().getString(R.string.refusalErrorWrongCard));
            return false;
        }
        // From here on the deal holds the whole typed card number, which doRefund sends.
        deal.setCardNumber(cNo);

        // the CVV field may be displayed but left empty
        if (!TextUtils.isEmpty(cCVV)) {
           deal.setCvv(cCVV);
        };

        return true;
    }

    /**
     * Errors appear in a separate alert, and any failure to build it is only logged.
     */
    private void showErrorMessage(String msg) {
        FormatUtils.log(false,"DealRefundInfoFragment", "showErrorMessage");
        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View failMsg = inflater.inflate(R.layout.fail_msg, null);

            if (failMsg != null) {
                TextView fmText = (TextView) failMsg.findViewById(R.id.msgText);
                fmText.setText(msg);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.errorTitleMsg))
                        .setView(failMsg)
                        .setPositiveButton(android.R.string.yes, new DialogOkClickListener(this))
                        .setIconAttribute(android.R.attr.alertDialogIcon);

                builder.show();
            }
        } catch(Exception e){
            FormatUtils.logError(false,"DealRefundInfoFragment", "showErrorMessage Exception: " + e.toString());
        }
    }

    // --------- show card related data---------------
    private void requestCardTrack2(String val) {
        // Empty input changes nothing. Otherwise the trimmed value becomes the card track and is
        // sent with the login name, password and terminal number under command 80.
        FormatUtils.log(false,"DealRefundInfoFragment", "getCardTrack2Info");
        if (TextUtils.isEmpty(val)) {
            return;
        }
        // keep it as the card track
        deal.setCardTrack(val.trim());
        try {
            // request the card data
            Intent intent = new Intent(getActivity(), httpService.class);
            intent.putExtra("commandsCodes", 80);
            intent.putExtra("LoginUserName",deal.getLoginName());
            intent.putExtra("LoginPassword",deal.getPassword());
            intent.putExtra("LoginTerm",deal.getTerminalNumber());
            //put extra data in the intent, to be used in the intent service
            intent.putExtra("cardTrack2",deal.getCardTrack());
            getActivity().startService(intent);
        }
        catch (Exception e){
            FormatUtils.logError(false,"DealRefundInfoFragment", "getCardTrack2Info exception: " + e.toString());
        }
    }

    /**
     * Takes the 19 characters after the first four, drops leading zeros, then fills and locks the
     * card field. A message shorter than 23 characters throws in substring and is only logged.
     * Example: four characters followed by "0000000000000001234" give "1234".
     */
    private void fillCardNumber(String cd) {
        FormatUtils.log(false,"DealRefundInfoFragment", "fillCardIntOt");
        if (TextUtils.isEmpty(cd)) return;
        try {

            int start = 4;
            int maxLen = 19;

            String cd2 = cd.substring(start, start + maxLen);

            // Zero stripping stops at one character, so an all-zero part ends as "0". The check
            // below rejects that along with any other one-character result.
            while (cd2.startsWith("0") && (cd2.length() >= 2)) {
                cd2 = cd2.substring(1);
            }

            if (cd2.length() < 2) {
                FormatUtils.logError(false, "DealRefundInfoFragment", "fillCardIntOt got zero input");
            }
            else {
                cardNumberInput.setText(cd2);
                // Nothing shown re-enables the field. onStart() clears its text only.
                cardNumberInput.setEnabled(false);
            }
        }
        catch (Exception e){
            FormatUtils.logError(false,"DealRefundInfoFragment", "fillCardIntOt exception: " + e.toString());
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        FormatUtils.log(false, "DealRefundInfoFragment", "onCreateView");

        try {
            // This is whichever DealDetailsFragment was created last, or null if none was.
            resultListener = DealDetailsFragment.getInstance();
        } catch (Exception e){
            FormatUtils.logError(false, "DealRefundInfoFragment", "onCreateView - mListener exception" + e.toString());
            };

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        view = inflater.inflate(R.layout.deal_refund_info, container, false);

        if (view == null) {
            return null;
        }
        else {

            // load the fields which can be configured:
            deletePassword = sharedPrefs.getString(getResources().getString(R.string.deletePassword),"0000");

            cardNumberLabel = (TextView) view.findViewById((R.id.cardNumber));

            // CVV
            LinearLayout cvvLayout = (LinearLayout) view.findViewById((R.id.cardCVVLayout));
            // The CVV row is shown unless the reqCVV preference is false. When the CVV is hidden
            // or left empty, it is simply not stored.
            Boolean requireCvv = sharedPrefs.getBoolean(getResources().getString(R.string.reqCVV),true);
            if (requireCvv) {
                cvvLayout.setVisibility(View.VISIBLE);
            }
            else {
                cvvLayout.setVisibility(View.GONE);
            }

            // inflate the user data fields
            cardNumberInput = (EditText) view.findViewById(R.id.cardNumberID);
            cardNumberInput.addTextChangedListener(new CardNumberTextWatcher());

            passwordInput = (EditText) view.findViewById(R.id.passwordRefundText);

            Button exitButton = (Button) view.findViewById(R.id.exit);
            exitButton.setOnClickListener(new RefundExitClickListener(this));

            Button submitButton = (Button) view.findViewById(R.id.submit);
            submitButton.setOnClickListener(new RefundSubmitClickListener(this));

            cardCvvInput = (EditText) view.findViewById((R.id.cardCVVID));

        }

        return view;
    }

    // ------- notification receiver ------------------------------------------------------------

    @Override
    public void onResult(int status, int command, String msg)  {
        // the message may carry card track data, so it is not logged
        FormatUtils.log(false, "DealRefundInfoFragment", "notifyCall:  " + status + "& " + command);

        // Only RESULT_OK broadcasts are acted on, and other codes are ignored.
        if (status == Activity.RESULT_OK) {

            switch (command){
                case 300:
                    try {
                        // Boolean.parseBoolean is true only for "true" in any letter case. Any
                        // other text, or null, gives the label without the marker.
                        boolean onLine = Boolean.parseBoolean(msg);
                        String label;
                        if (onLine) {
                            label = "\u21de" + " " + cardNumberCaption;
                            cardNumberLabel.setText(label);
                        }
                        else {
                            label = " " + cardNumberCaption;
                            cardNumberLabel.setText(label);
                        }
                    }
                    catch (Exception e) {
                        FormatUtils.logError(false, "DealRefundInfoFragment", "notifyCall exception:  " + e.toString());
                    }
                    break;
                // Codes 1 and 2 are handled alike: the message becomes the card track and is sent
                // to the server.
                case 1:
                case 2:
                    try {
                        requestCardTrack2(msg);
                    }
                    catch (Exception e) {
                        FormatUtils.logError(false, "DealRefundInfoFragment", "notifyCall exception:  " + e.toString());
                    }
                    break;
                // 800 fills the card field from the reply, and 801 below clears the card track.
                case 800:
                    try {
                        fillCardNumber(msg);
                    }
                    catch (Exception e) {
                        FormatUtils.logError(false, "DealRefundInfoFragment", "notifyCall exception:  " + e.toString());
                    }
                    break;
                case 801:
                    try {

                        deal.setCardTrack("");
                    }
                    catch (Exception e) {
                        FormatUtils.logError(false, "DealRefundInfoFragment", "notifyCall exception:  " + e.toString());
                    }


            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        FormatUtils.log(false,"DealRefundInfoFragment", "onStart");
        // Style info

        if (getDialog() != null) {
            int width = getResources().getDimensionPixelSize(R.dimen.deal_refund_dialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.deal_refund_dialog_height);
            getDialog().getWindow().setLayout(width, height);


            // These assignments sit inside the check above. When it fails, the reader fields stay
            // null until onResume() fills them.
            cardNumberCaption = getResources().getString(R.string.txtCardNumber);

            deal = ClearingApp.getInstance().getDataWarehouse();

            deal.setCardTrack(""); // this will be used to hold the card track 2 for later search

            cardReader = CardReader.getInstance();
            yKeyKeyboard = YKeyKeyboard.getInstance();
            //  clear the input fields
            cardNumberInput.setText("");
            passwordInput.setText("");
        }

    }

    @Override
    public void onResume() {

        FormatUtils.log(false,"DealRefundInfoFragment", "onResume");

        // These null guards cover a start in which the block in onStart() did not run.
        if (cardReader == null) {
            cardReader = CardReader.getInstance();
        }
        if (yKeyKeyboard == null) {
            yKeyKeyboard = YKeyKeyboard.getInstance();
        }

            // Initialize the connection with the card reader
            // -----------------------------------
        cardReader.setExitSwipe(false);
        // Exit swipe is cleared before swiping starts, and onPause() sets it back to true.
        cardReader.startCardSwipe();

            // and with the key input
        yKeyKeyboard.resumeListening();

        // card number label caption
        if (cardNumberLabel != null) {
            // Same marker and caption as the 300 broadcast, shown only when the reader reports it
            // is initialized.
            if (cardReader.getInitialized()) {
                cardNumberLabel.setText("\u21de" + " " + cardNumberCaption);
            } else {
                cardNumberLabel.setText(" " + cardNumberCaption);
            }
        }

        // Initialize the report receiver.
        // ------------------------------
        IntentFilter filter = new IntentFilter("CLEARINGAPP.BROADCAST");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is made on each resume and onPause() hands back only the latest one, so resumes
        // and pauses must alternate.
        commandReceiver = new NotificationReceiver(this);

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commandReceiver, filter);

        super.onResume();

    }

    @Override
    public void onPause()
    {
        super.onPause();

        FormatUtils.log(false,"DealRefundInfoFragment", "onPause");
        // pause the card reader and the key input

        try {
            // Exceptions are logged so the pause completes.
            if (cardReader == null) {
                cardReader = CardReader.getInstance();
            }
            if (yKeyKeyboard == null) {
                yKeyKeyboard = YKeyKeyboard.getInstance();
            }

            cardReader.setExitSwipe(true);

            // and with the key input
            yKeyKeyboard.pauseListening();

            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commandReceiver);
        } catch (Exception e) {
            FormatUtils.logError(false,"DealRefundInfoFragment", "onPause exception: " + e.toString());
        };

    }

}
