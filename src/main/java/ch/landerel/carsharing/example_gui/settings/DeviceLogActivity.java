/*
 * Shows the CAppLib log in a scrollable text view, filled once when the screen is created. The
 * action bar, status bar and send button are tinted with the vendor's primary color. Tapping send
 * calls pushInternalLogfileToServer on the same CAppLib singleton and then closes the screen.
 */
package ch.landerel.carsharing.example_gui.settings;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.models.Vendor;
import ch.landerel.ccorebtlib.CAppLib;

public class DeviceLogActivity extends AppCompatActivity implements View.OnClickListener {

    TextView logTextView;
    Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_device_log_activity);

        logTextView = findViewById(R.id.log_view);
        logTextView.setText(CAppLib.getInstance().getLog());
        // ScrollingMovementMethod lets the TextView scroll its own text, so a long log stays
        // reachable without a ScrollView.
        logTextView.setMovementMethod(new ScrollingMovementMethod());

        sendButton = findViewById(R.id.send_log_button);
        sendButton.setOnClickListener(this);

        // parseColor throws IllegalArgumentException when the configured primaryColor string is
        // not a color it can parse.
        int primaryColor = Color.parseColor(Vendor.getInstance(this).getConfig().style.color.primaryColor);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        Window window = getWindow();
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(primaryColor);
        }

        // The cast requires the layout's button background to be a GradientDrawable; any other
        // drawable throws ClassCastException here.
        GradientDrawable sendButtonBackground = (GradientDrawable) sendButton.getBackground();
        sendButtonBackground.setColor(primaryColor);
        sendButtonBackground.setCornerRadius(8);
    }

    @Override
    public void onClick(View view) {
        CAppLib.getInstance().pushInternalLogfileToServer();
        finish();
    }
}
