/*
 * Main screen after login: it themes the action bar, status bar and bottom navigation from the
 * vendor's primary colour, asks for location and storage permissions, shows one of three fragments
 * in a container and connects to the CAppLib scanner. onCreate reads the stored user id and
 * organisation, loads the reservations tab, registers the scanner listener and passes the user to
 * CAppLib. The listener drives the refresh spinner in the menu and, on a scan error, prompts to
 * enable Bluetooth or location. onPause unregisters it and onResume registers it again, guarded by
 * broadcastReceiverRegistered.
 */
package ch.landerel.carsharing.example_gui;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.example_gui.dashboard.DashboardActivity;
import ch.landerel.carsharing.example_gui.reservations.FragmentReservations;
import ch.landerel.carsharing.example_gui.settings.SettingsFragment;
import ch.landerel.carsharing.example_gui.vehicles.FragmentNearbyCars;
import ch.landerel.carsharing.models.Vendor;
import ch.landerel.ccorebtlib.AppKey;
import ch.landerel.ccorebtlib.CAppLib;
import ch.landerel.ccorebtlib.Logger;

import java.util.List;

/**
 * MainActivity - Holds the bottom navigation with 3 fragments (Reservations, Cars, Settings)
 * and opens the DashboardActivity for a selected reservation or car.
 */
public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener, OnFragmentInteractionListener {

    public static final String VERSION = "0.73";

    private static final String TAG = "CarSharing MainAct";

    private static final int DEFAULT_FIRST_FRAG = R.id.nav_reservation_keys;

    /**
     * Both storage permissions are requested together, but verifyStoragePermissions checks only
     * the write permission to decide whether to ask.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static final String PREFS_USR_ID = "PREFS_USR_ID";
    public static final String PREFS_USR_ORG = "PREFS_USR_ORG";

    /**
     * Does nothing when write access is already granted; otherwise the answer comes back to
     * onRequestPermissionsResult under code 3, which its switch does not handle.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
        }
    }

    /**
     * Request codes only have to differ from one another so results can be told apart; 1 is the
     * location request and 2 the Bluetooth enable request.
     */
    private final static int REQUEST_EXTERNAL_STORAGE = 3;
    private final static int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private final static int REQUEST_ENABLE_BT = 2;

    /**
     * Set in onCreateOptionsMenu and null until the menu is built, which is why the scanner
     * listener and tab switching check it for null.
     */
    private MenuItem refreshMenuItem;

    FragmentNearbyCars fragmentNearbyCars;
    FragmentReservations fragmentReservations;
    SettingsFragment settingsFragment;

    /**
     * Remembers an ongoing scan so that a menu built during the scan still shows the spinner in
     * onCreateOptionsMenu.
     */
    private boolean refreshing = false;

    String usrID;
    String usrOrg;

    int firstFragId = R.id.nav_reservation_keys;
    /**
     * False until the first replaceFragment, so the initial fragment is not put on the back stack.
     */
    boolean firstFragLoaded = false;

    CAppLib cAppLib = null;

    /**
     * Set while the location explanation or system prompt is pending, so askFineLocationPermission
     * does not open another dialog; cleared in onRequestPermissionsResult.
     */
    boolean waitingForUserGrantingFineLocation = false;

    IntentFilter mIntentFilter;
    /**
     * didUpdateCar and didUpdateReservation are left empty; this listener only follows the start
     * and end of a scan.
     */
    CAppLib.ScannerListener apiScannerListener = new CAppLib.ScannerListener() {
        @Override
        public void didUpdateCar(List<CAppLib.Car> carList) {
        }

        @Override
        public void didStartScanning() {
            refreshing = true;
            if (refreshMenuItem != null) {
                refreshMenuItem.setActionView(R.layout.layout_progress);
            }
        }

        @Override
        public void didEndScanning(CAppLib.ScannerListener.ERROR error) {
            refreshing = false;
            if (refreshMenuItem != null) {
                refreshMenuItem.setActionView(null);
            }
            // Permission is checked first: askFineLocationPermission returns false while it shows
            // or waits for the location prompt, and the enable request is then skipped for this
            // scan.
            if (error == CAppLib.ScannerListener.ERROR.BLE_NOT_ENABLED){
                Log.i(TAG,"asking user to enable BLE...");
                if (askFineLocationPermission())
                    askForEnableBLE();
            } else if (error == CAppLib.ScannerListener.ERROR.GPS_NOT_ENABLED) {
                Log.i(TAG,"asking user to enable GPS...");
                if (askFineLocationPermission())
                    askForEnableGPS();
            }
        }

        @Override
        public void didUpdateReservation(List<CAppLib.Reservation> reservationList) {

        }
    };

    private boolean broadcastReceiverRegistered = false;

    private void askForEnableBLE(){
        // The result comes back to onActivityResult under REQUEST_ENABLE_BT; that method is empty,
        // so nothing here reacts to the user's choice.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    private void askForEnableGPS() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String message = getString(R.string.enable_gps_msg);

        // Not cancelable, so the dialog closes only through yes, which opens the system location
        // settings, or no.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes_btn),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        });
        builder.setNegativeButton(getString(R.string.no_btn),
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.actions, menu);
        super.onCreateOptionsMenu(menu);
        // Kept so the scanner listener and tab switches can change the refresh item later; a scan
        // that began before the menu existed gets its spinner here.
        refreshMenuItem =  menu.findItem(R.id.menu_refresh);
        if (refreshing){
            refreshMenuItem.setActionView(R.layout.layout_progress);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh: {
                // Starts a new scan; the spinner appears when the listener receives
                // didStartScanning.
                cAppLib.refresh();
                return true;
            }
            default:
                return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mIntentFilter = new IntentFilter();
        usrID = "";
        firstFragId = R.id.nav_reservation_keys;
        setContentView(R.layout.a_activity_main);

        // Throws IllegalArgumentException if the configured string is not a colour; needs the
        // vendor config loaded, which MainEmptyActivity waits for before starting this activity.
        int color = Color.parseColor(Vendor.getInstance(this).getConfig().style.color.primaryColor);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setBackgroundDrawable(new ColorDrawable(color));
        mActionBar.setDisplayShowTitleEnabled(false);

        // Title display is switched off above and on again here, so the title ends up shown.
        mActionBar.setDisplayShowTitleEnabled(true);

        // Setup the status bar color dynamically
        // set the color of the BACKGROUND BEHIND the status bar
        Window window = this.getWindow();
        // setStatusBarColor exists only from API 21 and takes effect only with
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // update the status bar color itself
            window.setStatusBarColor(color);
        }

        // Runs on every start; if it opens a dialog, the flag it sets also stops later scan errors
        // from opening another one.
        askFineLocationPermission();
        askFilePermission();

        // Each fragment is created once per activity and reused by every tab switch instead of
        // being recreated.
        fragmentNearbyCars = new FragmentNearbyCars();
        fragmentReservations = new FragmentReservations();
        settingsFragment = new SettingsFragment();

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(this);

        // Setup the bottom navigation color dynamically
        final int[][] states = new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}};
        // Pairs with states: index 0 is for unchecked items, index 1 for checked ones, so the
        // selected tab takes the vendor colour and the others navTextInactive.
        final int[] colors = new int[]{getResources().getColor(R.color.navTextInactive), color};
        final ColorStateList navigationBarColor = new ColorStateList(states, colors);

        navigation.setItemIconTintList(navigationBarColor);
        navigation.setItemTextColor(navigationBarColor);

        // Same "CApp" store that MainEmptyActivity reads and closeImmediately clears; missing
        // values become empty strings.
        SharedPreferences prefs = getSharedPreferences("CApp", Context.MODE_PRIVATE);
        usrID = prefs.getString(PREFS_USR_ID, "");
        usrOrg = prefs.getString(PREFS_USR_ORG, "");

        // Must run after the three fragments exist, because the tab handler puts one of them into
        // the container.
        loadFragment(firstFragId);

        cAppLib = CAppLib.getInstance();
        cAppLib.setConsoleLogLevel(Logger.Level.WARN);
        // Registered here and the flag set just below, so the first onResume after creation does
        // not register the listener a second time.
        cAppLib.registerScannerListener(apiScannerListener);

        if (!broadcastReceiverRegistered){
            broadcastReceiverRegistered = true;
        }

        // The AppKey is built from the stored organisation string; empty id or organisation values
        // are passed on as they are.
        cAppLib.setUserId(usrID, AppKey.createAppKey(usrOrg), getApplicationContext());

        Log.i(TAG,"End on create main activity");

    }

    private void askFilePermission() {
        verifyStoragePermissions(this);
    }

    /**
     * Keeps only the last two characters visible: "abcdef" becomes "****ef"; null gives "" and
     * strings of length 2 or less give "**".
     */
    private String censor(String s) {
        if (s == null) return "";
        if (s.length() <= 2) return "**";

        StringBuilder sb = new StringBuilder();
        for (int i=0; i<s.length()-2; i++) sb.append("*");
        sb.append(s, s.length()-2, s.length());

        return sb.toString();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again after onPause cleared the flag; skipped on the first resume because
        // onCreate has already registered and set it.
        if (!broadcastReceiverRegistered){
            cAppLib.registerScannerListener(apiScannerListener);
            broadcastReceiverRegistered = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scan callbacks stop while paused, so the menu and dialogs are not updated in the
        // background.
        cAppLib.unregisterScannerListener(apiScannerListener);
        broadcastReceiverRegistered = false;
    }

    /**
     * Takes a View so it can serve as an XML onClick target; the URL is the view's tag, which must
     * be a String or the cast throws.
     */
    public void openBrowser(View view) {
        Intent intent = new Intent();
        String url = (String) view.getTag();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }


    /**
     * Returns true only when location access is granted or the device is below API 23, where no
     * runtime request is made; otherwise returns false and, unless a prompt is already pending,
     * shows an explanation whose dismissal starts the system request.
     */
    private boolean askFineLocationPermission() {
        Log.i(TAG, "Asking BLE permissions");
        if (waitingForUserGrantingFineLocation) return false;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
          if (this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("This app needs location access");
                builder.setMessage("Please grant location access so this app can detect nearby cars.");
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSION_REQUEST_FINE_LOCATION);
                    }
                });
                // Set before showing, so a scan error that arrives while the dialog is open does
                // not open a second one.
                waitingForUserGrantingFineLocation = true;
                builder.show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "Result of permission request");
        switch (requestCode) {
            case PERMISSION_REQUEST_FINE_LOCATION: {
                // An empty grantResults array, as for an interrupted request, is treated as a
                // refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "fine location permission granted");
                    waitingForUserGrantingFineLocation = false;
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("This App won't work without location (GPS) and BLE access.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    // On dismissal the wait flag is cleared and askFineLocationPermission runs
                    // again, so the explanation and request start over after each refusal.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Log.e(TAG, "Bluetooth permission not granted");
                            waitingForUserGrantingFineLocation = false;
                            askFineLocationPermission();
                        }
                    });
                    builder.show();
                }
                return;
            }
        }
    }

    /**
     * No back stack entry is added for the very first fragment or when skipBackStack is set;
     * firstFragLoaded is set after the check, so it only affects later calls.
     */
    private void replaceFragment(Fragment fragment, boolean skipBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        if (!skipBackStack && firstFragLoaded) transaction.addToBackStack(null);
        firstFragLoaded = true;
        transaction.commit();
        Log.i(TAG, "replaced fragment");
    }

    /**
     * The refresh action stays visible on the two scan-driven tabs and is hidden on settings; an
     * unknown id is only logged, yet true is still returned, so the item is shown as selected.
     */
    public boolean onNavigationItemSelected(@NonNull MenuItem item, boolean skipBackStack) {
        int id = item.getItemId();
        Log.i(TAG, "Navigation Item selected");
        if (id == R.id.nav_car_list) {
            if (refreshMenuItem != null) refreshMenuItem.setVisible(true);
            replaceFragment(fragmentNearbyCars, skipBackStack);
        } else if (id == R.id.nav_reservation_keys) {
            if (refreshMenuItem != null) refreshMenuItem.setVisible(true);
            replaceFragment(fragmentReservations, skipBackStack);
        } else if (id == R.id.nav_settings) {
            if (refreshMenuItem != null) refreshMenuItem.setVisible(false);
            replaceFragment(settingsFragment, skipBackStack);
        } else Log.e(TAG, "id not handled: "+id);
        return true;
    }


    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return onNavigationItemSelected(item,false);
    }

    private void loadFragment(int fragId, boolean skipBackStack) {
        Log.i(TAG, "Loading first fragment");

        BottomNavigationView navigation = findViewById(R.id.navigation);
        // fragId must be an item of the navigation menu: findItem returns null otherwise and
        // setChecked would throw.
        MenuItem item = navigation.getMenu().findItem(fragId);
        // The tab shown is the one highlighted, also when a fragment asks for it.
        item.setChecked(true);

        onNavigationItemSelected(item, skipBackStack);
    }

    private void loadFragment(int firstFragId) {
        loadFragment(firstFragId, false);
    }

    @Override
    public void changeFragment(int fragId) {
        Log.i(TAG, "changing fragment, id: "+fragId);
        // Goes through loadFragment so the bottom bar highlight follows the switch, and the change
        // is added to the back stack.
        loadFragment(fragId);
    }

    @Override
    public void closeImmediately() {
        // Logs out by removing the stored id and organisation (the same keys as PREFS_USR_ID and
        // PREFS_USR_ORG) and restarting at MainEmptyActivity, which then finds no user and opens
        // the login screen; finish removes this screen.
        SharedPreferences sharedpreferences = getSharedPreferences("CApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.remove("PREFS_USR_ID");
        editor.remove("PREFS_USR_ORG");
        editor.apply();

        Intent intent = new Intent(this, MainEmptyActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void openReservation(CAppLib.Reservation reservation) {
        Intent intent = new Intent(this, DashboardActivity.class);
        // Uses the key "reservation"; openCar starts the same DashboardActivity with the key
        // "car".
        intent.putExtra("reservation", reservation);
        startActivity(intent);
    }

    @Override
    public void openCar(CAppLib.Car car) {
        final Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra("car", car);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled
    }

}
