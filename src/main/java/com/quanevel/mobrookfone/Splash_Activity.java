/*
 * Shows the splash layout, reads the saved logout status (a missing key counts as the first start
 * after installation), starts OnClearFromRecentService and clears notifications. On each resume it
 * needs a stored country code. If one exists it navigates on; otherwise it reads the network
 * country ISO from the telephony service, asking for READ_PHONE_STATE first when that is not
 * granted, stores it upper-cased and then navigates. navigateNext creates the SipManager2
 * singleton when none exists and schedules the start of MainActivity for each recognised status.
 */
package com.quanevel.mobrookfone;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.sip.SipManager2;

public class Splash_Activity extends Activity {
    /**
     * With 0 the start is still posted, so it runs after the current callback returns.
     */
    private static int splashDelay = 0;
    private static int splashTimeout = 5000;
    private SipManager2 sipManager = null;
    private App_Sip_On app;
    private void startActivityAfterDelay(final Intent intent) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Both the permission answer and the onResume after it navigate; one start is enough.
                if (isFinishing()) {
                    return;
                }
                startActivity(intent);
                finish();
            }
        }, splashDelay);
    }
    private String logoutStatus = "";
    private SharedPreferences prefs = null;

    private void navigateNext(){
        // Any status other than these four leads nowhere, and the splash screen stays shown.
        if (logoutStatus.equals("logged_in") || logoutStatus.equals("app_first_time_start_after_installation") || logoutStatus.equals("login_failure_kill")) {
            if (SipManager2.getInstance() == null) {
                sipManager = new SipManager2();
                if (sipManager.isRegistered()) {
                    if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                        try {
                            Thread.sleep(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                    }
                }, splashTimeout);
            }
            startActivityAfterDelay(new Intent(Splash_Activity.this, MainActivity.class));
        } else if (logoutStatus.equals("logged_out")) {
            if (SipManager2.getInstance() == null) {
                sipManager = new SipManager2();
                if (sipManager.isRegistered()) {
                    if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                        try {
                            Thread.sleep(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                        }
                    }, splashTimeout);
                }
            }
            startActivityAfterDelay(new Intent(Splash_Activity.this, MainActivity.class));
        }
    }
    public void cancelNotifications() {
        NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted.
        nMgr.cancelAll();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        app = (App_Sip_On)getApplicationContext();

        // The same preferences file and key that MyAppObserverService reads at start.
        prefs = getSharedPreferences("app_logout_settings",MODE_PRIVATE);
        if(prefs.contains("app_logout_status")){
            logoutStatus = prefs.getString("app_logout_status","");
        } else {
            // The fallback is a status navigateNext accepts, so a first start still reaches
            // MainActivity.
            logoutStatus = "app_first_time_start_after_installation";
        }
        // A running service gets onTaskRemoved when the task is swiped away, which is where the
        // call cleanup happens.
        Splash_Activity.this.startService(new Intent(getBaseContext(), OnClearFromRecentService.class));
        cancelNotifications();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Matches the request code used in onResume.
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]                        == PackageManager.PERMISSION_GRANTED)
                {
                    // On denial nothing is done here; the next onResume finds no country code and
                    // no permission, so it asks again.
                    TelephonyManager tm = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
                    String countryIso = "";
                    if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED)
                    {
                        if(tm != null && tm.getNetworkCountryIso() != null){
                            countryIso = tm.getNetworkCountryIso();
                            System.out.println("countryCodeeee:" + countryIso);
                            // Stored upper-cased, e.g. "us" becomes "US".
                            countryIso = countryIso.toUpperCase();
                            app.setCountryCode(Splash_Activity.this,countryIso);
                            navigateNext();
                        }else
                            Toast.makeText(this, "Please check/insert SIM", Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        //if country code is not having value , ask for permission
        String ccc = app.getCountryCode(this);
        if(ccc!=null && !ccc.equalsIgnoreCase("")){
            //navigate next
            navigateNext();
        } else {
            // Without the permission, navigation waits for onRequestPermissionsResult; with it,
            // the code is read right away.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                String arr[] = {Manifest.permission.READ_PHONE_STATE};
                android.support.v4.app.ActivityCompat.requestPermissions(Splash_Activity.this,arr,1);
            } else {
                TelephonyManager tm = (TelephonyManager) getSystemService(Activity.TELEPHONY_SERVICE);
                if(tm != null && tm.getNetworkCountryIso() != null){
                    String countryIso = tm.getNetworkCountryIso();
                    System.out.println("countryCodeeee:" + countryIso);
                    countryIso = countryIso.toUpperCase();
                    app.setCountryCode(Splash_Activity.this,countryIso);
                    navigateNext();
                }else
                    Toast.makeText(this, "Please check/insert SIM", Toast.LENGTH_LONG).show();
            }
        }
    }
}
