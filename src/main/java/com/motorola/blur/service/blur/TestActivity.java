/*
 * Diagnostic screen that makes sure BlurServiceMother is running, shows its vital stats in a text
 * view, and refreshes that text each time a services-started or config-updated broadcast arrives.
 * The receiver is registered in onCreate and unregistered in onDestroy, so refreshes happen only
 * while the activity exists.
 */
package com.motorola.blur.service.blur;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class TestActivity extends Activity {
    static final String LOG_TAG = "BlrTstActvty";
    /**
     * One receiver instance is kept for the activity's lifetime, because the same object must be
     * passed to unregister.
     */
    private final MyIntentReceiver mMyReceiver = new MyIntentReceiver();
    
    /** {@inheritDoc} */
    @Override public void onCreate(Bundle icicle) {
        Log.i(LOG_TAG, "onCreate() called");
        // mother blur services might not have been started yet, so start them up (if they're already running, it will just return).
        Intent it = new Intent(this, BlurServiceMother.class);
        this.startService(it);
        
        // continue with boilerplate
        super.onCreate(icicle);
        setContentView(R.layout.main);
        // Must come after setContentView, since findViewById inside setText finds no view before
        // the layout is set.
        setText();
        
        // Register to receive intents.
        IntentFilter filter = new IntentFilter("com.motorola.blur.service.blur.Actions.SERVICES_STARTED");
        filter.addAction("com.motorola.blur.service.mother.config.updated");
        BSUtils.registerReceiver(this, mMyReceiver, filter);
    }
    
    /** {@inheritDoc}
     * 
     * We unregister for intents here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregister for intents.
        BSUtils.unregisterReceiver(this, mMyReceiver);
    }
    
    // set up the final test results
    private void setText() {
        try {
            String buildDate = "NOT AVAILABLE";
            TextView result = (TextView) findViewById(R.id.result);
            result.setText("Build Date: " + buildDate + "\n"
                    + BlurServiceMother.getVitalStats());
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }
    }
    
    /*
     * Our BroadcastReceiver class, for intents.
     */
    private class MyIntentReceiver extends BroadcastReceiver {
        /*
         * app-defined intents will get routed here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // As an inner class it can call the enclosing activity's setText; both registered
            // actions lead to the same refresh.
            if (intent.getAction().equals("com.motorola.blur.service.mother.config.updated")) {
                // some BS config data was changed, so print the current stats.
                setText();
            } else if (intent.getAction().equals("com.motorola.blur.service.blur.Actions.SERVICES_STARTED")) {
                // the services have completed their startup, so report
                // the stats again.
                Log.i(LOG_TAG, "Services Started...");
                setText();
            }
        }
    }
}
