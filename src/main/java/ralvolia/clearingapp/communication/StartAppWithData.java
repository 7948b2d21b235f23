/*
 * Activity entry point that accepts an external intent with one specific action and a text/plain
 * type. It hands that intent to a background StartHomeTask, which fills the data warehouse and
 * opens the home screen.
 */
package ralvolia.clearingapp.communication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ralvolia.clearingapp.log.FormatUtils;

public class StartAppWithData extends Activity {

	private void startHome(Context context, Intent intent) {
		FormatUtils.log(false, "StartAppWithData", "startHomeActivity");
		new Thread(new StartHomeTask(this, intent, context)).start();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FormatUtils.log(false, "StartAppWithData", "onCreate");

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (action != null) {
			// Any other action or type does nothing further, and the activity is left open.
			if (action.equals("com.ralvolia.clearing.execute") && type != null && "text/plain".equals(type)) {
				startHome(this, intent);
			}
		}
	}

}
