/*
 * Shows the vendor's branding (title, logo, booking-system button) above a list of reservations
 * that come from the shared CAppLib instance. On resume it marks its bottom-navigation item,
 * clears the list, registers a scanner listener and asks the library to refresh. Reservation
 * updates then go through updateReservations to the adapter, which orders them. On pause the
 * listener is removed, so updates arrive only while the fragment is in front. A click on a
 * reservation is passed to the hosting activity, which must implement
 * OnFragmentInteractionListener or onAttach throws. The logo is downloaded on an AsyncTask and set
 * on its ImageView once done.
 */
package ch.landerel.carsharing.example_gui.reservations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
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
import android.widget.Button;
import android.widget.ImageView;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.example_gui.MainActivity;
import ch.landerel.carsharing.example_gui.OnFragmentInteractionListener;
import ch.landerel.carsharing.models.Config;
import ch.landerel.carsharing.models.Vendor;
import ch.landerel.ccorebtlib.CAppLib;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Fragment that shows the list of all reservations.
 */

public class FragmentReservations extends Fragment {

  private static final String TAG = "Fragment Reservations";
  /**
   * One instance shared through getInstance, whose listener registration is tied to onResume and
   * onPause.
   */
  CAppLib cAppLib = CAppLib.getInstance();
  private ArrayList<ReservationViewHolder> reservationList = new ArrayList<>();
  private ReservationListAdapter reservationListAdapter;
  private OnFragmentInteractionListener onFragmentInteractionListener;
  private Button bookingSystemButton;
  private RecyclerView reservationListView;

  private void startObservingCarList() {
    Log.i(TAG, "start observing list");
    cAppLib.refresh();
  }

  /**
   * Of the scanner callbacks, only reservation updates do anything here; scan start, scan end and
   * car updates are ignored.
   */
  private CAppLib.ScannerListener apiScannerListener = new CAppLib.ScannerListener() {
    @Override
    public void didStartScanning() {
      // not implemented yet
    }

    @Override
    public void didUpdateReservation(List<CAppLib.Reservation> reservations) {
      updateReservations(reservations);
    }

    @Override
    public void didUpdateCar(List<CAppLib.Car> cars) {

    }

    @Override
    public void didEndScanning(CAppLib.ScannerListener.ERROR error) {
      // scan ended
    }
  };

  /**
   * Needs the adapter built in onCreateView, which the fragment lifecycle runs before onResume.
   */
  private void updateReservations(List<CAppLib.Reservation> reservations) {
    reservationListAdapter.setReservations(reservations);
  }

  /**
   * Called when a list item is clicked. Logs the selected reservation.
   *
   * @param reservation Reservation that was clicked
   */
  private void onReservationSelected(CAppLib.Reservation reservation) {
    long timeNow = timeNow();
    // Both bounds are strict, so a reservation checked exactly at its start or end time counts as
    // invalid. A reservation with a Bluetooth address but in the EXPIRED state logs nothing.
    if (reservation.startDate < timeNow && timeNow < reservation.endDate) {
      if (reservation.car.btAddress != null) {
        if (reservation.getState() != CAppLib.Reservation.STATE.EXPIRED) {
          Log.d(TAG, "reservation selected: " + reservation.vehicleName + " " + reservation.car.btAddress);
        }
      } else {
        Log.d(TAG, "reservation selected: " + reservation.vehicleName + " " + "No BT addr");
      }
    } else {
      Log.d(TAG, "invalid reservation selected: " + reservation.vehicleName);
    }
  }

  private long timeNow() {
    // Compared directly with startDate and endDate, so those must be on the same epoch-millisecond
    // scale.
    return Calendar.getInstance().getTimeInMillis();
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Fails fast at attach, because reservation clicks call this listener without a null check.
    if (context instanceof OnFragmentInteractionListener) {
      onFragmentInteractionListener = (OnFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.reservations_fragment, container, false);

    // The vendor config supplies the title, the button label and URL, the colour and the logo URL.
    final Config config = Vendor.getInstance(getContext()).getConfig();

    bookingSystemButton = view.findViewById(R.id.button_booking_system);
    reservationListView = view.findViewById(R.id.reservations_recycler);

    // Must run after reservationListView is looked up, since the setup uses it.
    setupReservationsList();

    // Set title to Vendor name
    if (getActivity() != null) {
      getActivity().setTitle(config.vendor.name);
    }

    bookingSystemButton.setText(config.bookingSystem.name);
    bookingSystemButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The URL is read from Vendor again at click time rather than taken from the config
        // captured above.
        String url = Vendor.getInstance(getContext()).getConfig().bookingSystem.url;
        openBrowser(url);
      }
    });

    // Runs after bookingSystemButton is assigned, because style changes that button.
    style(config);

    // Gives one URL; doInBackground reads only the first one.
    new DownloadImageTask(view.findViewById(R.id.image_vendor_logo))
        .execute(config.vendor.logo.url);


    return view;
  }

  private void setupReservationsList() {
    reservationListView.setHasFixedSize(true);
    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
    reservationListView.setLayoutManager(layoutManager);

    // The adapter has no data until setReservations is called; onResume supplies an empty list
    // before the refresh.
    reservationListAdapter = new ReservationListAdapter(
        getContext(),
        new ReservationListAdapter.OnReservationClickListener() {
          @Override
          public void onReservationClick(CAppLib.Reservation clickedReservation) {
            Log.wtf(TAG, "clicked on reservation");
            onFragmentInteractionListener.openReservation(clickedReservation);
          }
        }
    );

    reservationListView.setAdapter(reservationListAdapter);

    // draw line between reservations
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
        reservationListView.getContext(),
        ((LinearLayoutManager) layoutManager).getOrientation()
    );
    // The divider uses the layout manager's orientation, vertical by default, so it draws a line
    // between stacked rows.
    reservationListView.addItemDecoration(dividerItemDecoration);
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.i(TAG, "onResume");
    Activity activity = getActivity();
    if (activity instanceof MainActivity) {
      // Set reservation as active on Navigation
      BottomNavigationView navigationView = activity.findViewById(R.id.navigation);
      navigationView.getMenu().findItem(R.id.nav_reservation_keys).setChecked(true);
    }
    // Clears entries from an earlier visit so no old reservations show until the library reports.
    updateReservations(new ArrayList<>());
    // Registers before calling refresh so that the update the refresh produces is not missed.
    cAppLib.registerScannerListener(apiScannerListener);
    startObservingCarList();
  }

  @Override
  public void onPause() {
    super.onPause();
    Log.i(TAG, "on pause");
    // Stops updates while the fragment is not in front; onResume registers again.
    cAppLib.unregisterScannerListener(apiScannerListener);
  }

  private void style(Config config) {
    // Style the booking button with primary vendor color
    int color = Color.parseColor(config.style.color.primaryColor);

    // Change Button text and border color
    GradientDrawable background = (GradientDrawable) bookingSystemButton.getBackground();
    // Assumes the button's background is a GradientDrawable, or the cast throws. The stroke width
    // is in pixels, giving a 2 px border in the vendor's primary colour.
    background.setStroke(2, color);
    bookingSystemButton.setTextColor(color);
  }

  private void openBrowser(String url) {
    // An implicit VIEW intent in the BROWSABLE category, so any app that can open the URL may
    // handle it.
    Intent browserIntent = new Intent();
    browserIntent.setAction(Intent.ACTION_VIEW);
    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
    browserIntent.setData(Uri.parse(url));
    startActivity(browserIntent);
  }

  /**
   * Helper class to download an image from an URL.
   * Used to asynchronously download the Vendor logo.
   */
  private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;

    public DownloadImageTask(ImageView bmImage) {
      this.bmImage = bmImage;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
      // Only the first URL is used; any others passed to execute are ignored.
      String url = urls[0];
      Bitmap bitmap = null;
      // The stream is closed automatically. On a bad URL, a network error or any other exception,
      // the error is logged and null is returned.
      try (InputStream in = new URL(url).openStream()) {
        bitmap = BitmapFactory.decodeStream(in);
      } catch (Exception e) {
        Log.e("Error", e.getMessage());
        e.printStackTrace();
      }
      return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
      // result is null after a failed download, which leaves the ImageView without a bitmap.
      bmImage.setImageBitmap(result);
    }
  }
}
