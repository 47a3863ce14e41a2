/*
 * Shows the cars reported by the CAppLib singleton in a vertical list. onCreateView builds the
 * adapter. onResume clears the list, registers apiScannerListener and calls refresh; onPause
 * unregisters the listener. Each didUpdateCar callback replaces the adapter's whole list. A row
 * tap goes to the host activity's openCar, and the host must implement
 * OnFragmentInteractionListener.
 */
package ch.landerel.carsharing.example_gui.vehicles;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.example_gui.MainActivity;
import ch.landerel.carsharing.example_gui.OnFragmentInteractionListener;
import ch.landerel.carsharing.models.Config;
import ch.landerel.carsharing.models.Vendor;
import ch.landerel.ccorebtlib.CAppLib;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link FragmentNearbyCars}
 * A list of cars in this vendors area
 */
public class FragmentNearbyCars extends Fragment {
    private static final String TAG = "Fragment NearbyCars";
    private RecyclerView carListView;
    private CarListAdapter carListAdapter;
    CAppLib cAppLib = CAppLib.getInstance();

    private ArrayList<CarViewHolder> carList = new ArrayList<>();


    /* api scanner listener */
    private CAppLib.ScannerListener apiScannerListener = new CAppLib.ScannerListener() {
        @Override
        public void didStartScanning() {

        }

        @Override
        public void didUpdateCar(List<CAppLib.Car> cars) {
            updateCars(cars);
        }

        @Override
        public void didEndScanning(ERROR error) {

        }

        @Override
        public void didUpdateReservation(List<CAppLib.Reservation> reservations) {
        }
    };


    private void startObservingCarList() {
        Log.i(TAG, "start observing list");
        cAppLib.refresh();
    }

    /**
     * Hands the list to the adapter, which keeps the reference and redraws every row; an empty
     * list clears the screen.
     */
    private void updateCars(List<CAppLib.Car> cars) {
        Log.d(TAG, "NEARBY CARS " + cars.size());
        carListAdapter.setCars(cars);
    }


    public FragmentNearbyCars() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {
            onFragmentInteractionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cars_frament, container, false);

        style(Vendor.getInstance(this.getContext()).getConfig());

        carListView = view.findViewById(R.id.cars_recycler);
        setupCarsList();
        if (getActivity() != null) getActivity().setTitle(R.string.title_car_list);
        return view;
    }

    private void style(Config config) {
    }

    private void setupCarsList() {
        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size, so it can skip relaying itself out.
        carListView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        carListView.setLayoutManager(llm);
        carListAdapter = new CarListAdapter(getContext(), new CarListAdapter.OnCarClickListener() {
            @Override
            public void onCarClick(CAppLib.Car car) {
                android.util.Log.wtf(TAG, "clicked on car");
                onFragmentInteractionListener.openCar(car);
            }

            @Override
            public boolean hasReservationForCar(CAppLib.Car car) {
                return false;
            }
        });
        carListView.setAdapter(carListAdapter);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                carListView.getContext(),
                llm.getOrientation());
        // The divider follows the layout manager's orientation, which is vertical by default for
        // LinearLayoutManager.
        carListView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // The bottom navigation lookup runs only when the host is MainActivity; other hosts skip
        // the checked-item update.
        if (activity instanceof MainActivity) {
            BottomNavigationView navigation = activity.findViewById(R.id.navigation);
            navigation.getMenu().findItem(R.id.nav_car_list).setChecked(true);
        }
        // Cleared before registering, so cars from an earlier visit are not shown until the
        // scanner reports again; the adapter already exists because onCreateView runs before
        // onResume.
        updateCars(new ArrayList<CAppLib.Car>());
        cAppLib.registerScannerListener(apiScannerListener);
        startObservingCarList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the listener is registered only between
        // onResume and onPause.
        cAppLib.unregisterScannerListener(apiScannerListener);
    }

    /* Interface */
    private OnFragmentInteractionListener onFragmentInteractionListener;


}
