/*
 * Runs off the main thread and waits until the application's data warehouse exists. It then copies
 * the amount, card track and details from the launching intent into the warehouse, starts
 * HomeActivity and finishes the launching activity.
 */
package ralvolia.clearingapp.communication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ralvolia.clearingapp.ClearingApp;
import ralvolia.clearingapp.data.LocalDataWarehouse;
import ralvolia.clearingapp.log.FormatUtils;
import ralvolia.clearingapp.ui.HomeActivity;

class StartHomeTask implements Runnable {

	final StartAppWithData activity;
	final Intent intent;
	final Context context;


	StartHomeTask(StartAppWithData activity, Intent intent, Context context) {
		this.activity = activity;
		this.intent = intent;
		this.context = context;
	}


	@Override
	public void run() {
		try {
			LocalDataWarehouse warehouse = null;
			// Polls every 100 ms with no limit. The loop ends only when getDataWarehouse returns
			// non-null or when the sleep is interrupted.
			while (warehouse == null){
				FormatUtils.log(false, "StartAppWithData", "startHomeActivity waiting");
				Thread.sleep(100);
				warehouse = ClearingApp.getInstance().getDataWarehouse();
			}

			String value = intent.getStringExtra(Intent.EXTRA_TEXT);
			// With an empty amount nothing is changed, no screen is started and the activity is
			// not finished.
			if (!TextUtils.isEmpty(value)) {

				// A non-numeric amount throws NumberFormatException before the warehouse is
				// touched. The catch below then finishes the activity.
				Double amount = Double.parseDouble(value);

				warehouse.clearDeal();
				warehouse.setAmount(amount);
				warehouse.setClearingEnabled(true);

				value = intent.getStringExtra(Intent.EXTRA_UID);
				if (!TextUtils.isEmpty(value))
					warehouse.setCardTrack(value);

				value = intent.getStringExtra(Intent.EXTRA_TITLE);
				if (!TextUtils.isEmpty(value))
					warehouse.setDetails(value);


				Intent homeActivity = new Intent(context, HomeActivity.class);
				homeActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(homeActivity);
				activity.finish();
			}

		} catch (Exception e) {
			FormatUtils.log(false, "StartAppWithData", "startHomeActivity run exception " + e.getMessage());
			activity.finish();
		}
	}
}
