/*
 * Shows the splash layout for two seconds, then starts MainActivity and finishes itself so back
 * does not return here. The delayed runnable posts launchMainTask on the same handler, and
 * onDestroy clears everything pending so leaving early launches nothing.
 */
package com.zalvafen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zalvafen.tanpura.trial.R;

public class SplashActivity extends Activity {

    Handler handler = new Handler() ;
    Runnable launchMainTask ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;

        setContentView(R.layout.splash_activity) ;

        screenWidth = this.getResources().getDisplayMetrics().widthPixels ;

        launchMainTask = new Runnable() {

            @Override
            public void run() {
                Intent launchIntent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(launchIntent) ;
                SplashActivity.this.finish() ;
            }

        } ;


        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        SplashActivity.this.handler.post(launchMainTask);
                    }
                },

                2000L) ;
    }


    @Override
    protected void onDestroy() {
        // A null token removes every callback and message queued on this handler.
        handler.removeCallbacksAndMessages(null) ;
        super.onDestroy() ;
    }


    int screenWidth ;
}
