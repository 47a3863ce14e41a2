/*
 * Settings screen that shows the stored user id, a change-user button and a cell that opens
 * DeviceLogActivity. The host activity must implement OnFragmentInteractionListener: onAttach
 * stores it, onDetach clears it, and the change-user click hands control to it through
 * closeImmediately. Button and cell colors come from the vendor config's primaryTextColor.
 */
package ch.landerel.carsharing.example_gui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.example_gui.ButtonCellView;
import ch.landerel.carsharing.example_gui.OnFragmentInteractionListener;
import ch.landerel.carsharing.models.Config;
import ch.landerel.carsharing.models.Vendor;

/**
 * {@link SettingsFragment}
 * A single view
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    TextView userIdTextView;
    Button changeUserButton;
    ButtonCellView deviceLogCell;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        if (activity != null)
            activity.setTitle(R.string.settings);
        View view = inflater.inflate(R.layout.settings_fragment, container, false);

        userIdTextView = view.findViewById(R.id.active_user_id_text_view);
        // Reads the user id from the private shared preferences file "CApp" under the key
        // "PREFS_USR_ID"; when the key is absent, the text shows "- undefined -".
        String userId = getActivity().getSharedPreferences("CApp", Context.MODE_PRIVATE).getString("PREFS_USR_ID", "- undefined -");
        userIdTextView.setText(userId);

        changeUserButton = view.findViewById(R.id.change_user_button);
        changeUserButton.setOnClickListener(this);

        deviceLogCell = view.findViewById(R.id.buttonCellView);
        // The cell gets its own listener, so the fragment's onClick handles only the change-user
        // button and needs no view id check.
        deviceLogCell.setListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeviceLog();
            }
        });

        // Styling runs after both views are looked up, because style writes to changeUserButton
        // and deviceLogCell.
        style(Vendor.getInstance(this.getContext()).getConfig());

        return view;
    }

    private void style(Config config) {
        int primaryTextColor = Color.parseColor(config.style.color.primaryTextColor);

        changeUserButton.setTextColor(primaryTextColor);
        deviceLogCell.setColor(primaryTextColor);
    }

    /* Interface */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing fast here lets onClick call the listener without a null check while the fragment
        // is attached.
        if (context instanceof OnFragmentInteractionListener) {
            onFragmentInteractionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer holds the detached activity.
        onFragmentInteractionListener = null;
    }

    private OnFragmentInteractionListener onFragmentInteractionListener;

    @Override
    public void onClick(View view) {
        // change user button
        onFragmentInteractionListener.closeImmediately();
    }

    private void showDeviceLog() {
        Intent i = new Intent(getContext(), DeviceLogActivity.class);
        getActivity().startActivity(i);
    }
}
