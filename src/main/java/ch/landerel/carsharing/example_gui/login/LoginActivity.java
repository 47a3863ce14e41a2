package ch.landerel.carsharing.example_gui.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.example_gui.MainActivity;
import ch.landerel.carsharing.example_gui.MainEmptyActivity;
import ch.landerel.carsharing.models.Identity;

/**
 * Login screen: lists the stored identities (LoginFragment) and adds new ones (AddUserFragment).
 * A selected identity becomes the stored user, and MainEmptyActivity takes it on to the main
 * screen.
 */
public class LoginActivity extends AppCompatActivity implements LoginFragment.OnFragmentInteractionListener, AddUserFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        // After a recreation the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            showLoginFragment();
        }
    }

    /**
     * Returns from the add user form to the list, which reads the stored identities again.
     */
    public void showLoginFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            fragmentManager.beginTransaction().replace(R.id.fragment_container, LoginFragment.newInstance()).commit();
        }
    }

    /**
     * On the back stack, so Back returns to the list.
     */
    public void showAddUserFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new AddUserFragment())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Stores the identity's user id and full app key as the user that MainEmptyActivity and
     * MainActivity read.
     */
    @Override
    public void identitySelected(Identity identity) {
        getSharedPreferences("CApp", Context.MODE_PRIVATE).edit()
                .putString(MainActivity.PREFS_USR_ID, identity.getUserId())
                .putString(MainActivity.PREFS_USR_ORG, identity.getAppKey())
                .apply();

        startActivity(new Intent(this, MainEmptyActivity.class));
        finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
