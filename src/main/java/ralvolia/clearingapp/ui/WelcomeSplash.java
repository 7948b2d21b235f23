/*
 * Splash screen that fills a progress bar on a timed Handler loop and then opens HomeActivity. The
 * total and minimum delays come from integer resources and are split into durationSteps ticks. The
 * activity is itself the Runnable and reposts itself on every tick; onDestroy removes it so that
 * no tick fires after the activity is gone.
 */
package ralvolia.clearingapp.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import ralvolia.clearingapp.R;
import ralvolia.clearingapp.log.FormatUtils;

public class WelcomeSplash extends Activity implements Runnable {

    /**
     * Recreated in every onCreate and bound to the main thread's looper.
     */
    static Handler handler;

    private boolean backPressed = false;
    int currentStep = 0;
    int logoDelayMax;
    int logoDelayMin;
    int maxStepDelay;
    int minStepDelay;
    int durationSteps;
    int progressIncrement;
    boolean finished = false;

    ProgressBar progressBar;

    @Override
    public void onBackPressed() {
       // Back does not leave at once. run() exits on its next tick, and only once the minimum logo
       // delay has passed.
       backPressed = true;
    }




    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FormatUtils.log(false, "WelcomeSplash", "onCreate");

        logoDelayMax     =  getResources().getInteger(R.integer.WELCOME_LOGO_DELAY_MAX);
        logoDelayMin     =  getResources().getInteger(R.integer.WELCOME_LOGO_DELAY_MIN);
        durationSteps    =  getResources().getInteger(R.integer.DURATION_STEPS);

        // Integer division, so durationSteps must be positive or an ArithmeticException is thrown.
        // Example: 3000 ms over 10 steps gives 300 ms ticks and an increment of 10; with 30 steps
        // the increment is 3, and the bar ends at 90.
        maxStepDelay     = logoDelayMax/durationSteps;
        minStepDelay     = logoDelayMin/durationSteps;
        progressIncrement= 100/durationSteps;


        setContentView(R.layout.welcome_splash);
        progressBar = (ProgressBar)findViewById(R.id.welcomeProgressBar);

        handler = new Handler();
        handler.postDelayed(this, maxStepDelay);
    }


    @Override
    protected void onDestroy() {
        FormatUtils.log(false, "WelcomeSplash", "onDestroy ");
        handler.removeCallbacks(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FormatUtils.log(false, "WelcomeSplash", "onResume ");
    }



    @Override
    public void run()
    {
        FormatUtils.log(false, "WelcomeSplash", "run  " );
        // leave only after the minimum logo delay, once finished or back was pressed
        if ((finished || backPressed) && currentStep * maxStepDelay >= logoDelayMin) {
                FormatUtils.log(false, "WelcomeSplash", "exit welcome ...  " );
                Intent mainIntent = new Intent(this, HomeActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing HomeActivity;
                // finish() then drops the splash so Back cannot return to it.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                finish();
        } else {
            currentStep++;
            // finished is set on the tick that reaches durationSteps, but the exit happens on the
            // following tick.
            if(currentStep>=durationSteps){
                finished = true;
            }
            progressBar.setProgress((currentStep)*progressIncrement);
            handler.postDelayed(this, maxStepDelay);
        }
    }
}
