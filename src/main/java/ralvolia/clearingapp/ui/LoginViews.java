/*
 * Holder for the login dialog's widgets, filled in onCreateView and read by the submit listener.
 */
package ralvolia.clearingapp.ui;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

class LoginViews {
    EditText nameText;
    EditText passwordText;
    EditText termText;
    Button submitButton;
    Button cancelButton;
    ProgressBar progressBar;
}
