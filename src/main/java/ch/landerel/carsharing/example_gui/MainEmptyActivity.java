package ch.landerel.carsharing.example_gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import ch.landerel.carsharing.example_gui.login.LoginActivity;
import ch.landerel.carsharing.models.Vendor;
import ch.landerel.ccorebtlib.AppKey;

/**
 * Initializing activity. If a user is stored, it loads the vendor config and sends the user to the
 * main screen, otherwise to the login screen.
 */
public class MainEmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userId = sharedPreferences(getApplicationContext()).getString(MainActivity.PREFS_USR_ID, "");
        String userOrg = sharedPreferences(getApplicationContext()).getString(MainActivity.PREFS_USR_ORG, "");

        // Both a user id and an organisation must be stored. Otherwise the user goes to login.
        if (!userId.equals("") && !userOrg.equals("")){
            // We logged in!
            AppKey appKey = AppKey.createAppKey(userOrg);
            // MainActivity reads the vendor config at startup, so it is started only from this
            // completion callback. It starts whatever the flags report.
            Vendor.getInstance(this).setConfig(appKey, new Vendor.SetConfigCompletionHandler() {
                @Override
                public void complete(boolean configLoaded, boolean defaultConfig, boolean updated) {
                    startActivity(new Intent(MainEmptyActivity.this, MainActivity.class));
                    // Finishing removes this routing screen from the back stack.
                    finish();
                }
            });

        } else {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }

    }

    private SharedPreferences sharedPreferences(Context context){
        return context.getSharedPreferences("CApp", Context.MODE_PRIVATE);
    }
}
