package ch.landerel.carsharing.example_gui.reservations;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import ch.landerel.carsharing.R;
import ch.landerel.ccorebtlib.CAppLib;

import java.text.DateFormat;
import java.util.Date;

/**
 * reservation view holder class.
 * Each view represents a reservation.
 */

class ReservationViewHolder extends RecyclerView.ViewHolder {

  private CAppLib.Reservation reservation;
  private TextView name;
  private TextView start;
  private TextView end;
  private TextView state;
  private Context context;

  ReservationViewHolder(@NonNull View itemView) {
    super(itemView);

    // Initialize view components containing the information we want to show in the reservation list
    name = itemView.findViewById(R.id.vehicle_name);
    start = itemView.findViewById(R.id.reservation_start);
    end = itemView.findViewById(R.id.reservation_end);
    state = itemView.findViewById(R.id.reservation_state);
  }

  void bind(Context context,
            CAppLib.Reservation reservation,
            ReservationListAdapter.OnReservationClickListener listener) {

    // Both are stored before setupViews, which reads them.
    this.context = context;
    this.reservation = reservation;

    setupViews();

    //  set action for clicking the reservation
    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        listener.onReservationClick(reservation);
      }
    });
  }

  private void setupViews() {
    name.setText(reservation.vehicleName);

    // These are the defaults for cases that do not set them. STARTED_OUT_OF_RANGE keeps yellow;
    // STARTED_EXPIRED, EXPIRED and INVALID keep the expired text.
    int color = R.color.carYellow;
    int text = R.string.reservation_expired;

    switch (reservation.getState()) {
      // Falls through into INVALID: black color with the expired text.
      default:
        Log.w("RVLA Reservation", "Unknown state");
        // unknown states are shown like INVALID
      case INVALID:
        color = R.color.black;
        break;
      case PENDING_OUT_OF_RANGE:
      case PENDING:
        color = R.color.carOrange;
        text = R.string.reservation_to_soon;
        break;
      case PENDING_NEED_REFRESH:
        color = R.color.carRed;
        text = R.string.reservation_update;
        break;
      case READY_OUT_OF_RANGE:
        color = R.color.carBlue;
        text = R.string.reservation_out_of_range;
        break;
      case READY:
      case STARTED:
        color = R.color.carGreen;
        text = R.string.reservation_ready;
        break;
      case STARTED_OUT_OF_RANGE:
        text = R.string.reservation_no_connection;
        break;
      case STARTED_EXPIRED:
        break;
      case EXPIRED:
        color = R.color.carGray;
        break;
    }

    //get state grab the right name from R.string
    state.setText(context.getResources().getText(text));
    state.setTextColor(context.getResources().getColor(color));

    //set startDate and endDate
    // The static method getDateTimeInstance can return us the instance we need.
    // We are asking translation specific date format here (using style and locale).
    start.setText(timeToString(reservation.startDate));
    end.setText(timeToString(reservation.endDate));
  }

  /**
   * The time is taken as epoch milliseconds and formatted with the default locale's date-time
   * style. "XX" is shown if formatting fails.
   */
  private String timeToString(long time) {
    try {
      DateFormat df = DateFormat.getDateTimeInstance();
      return df.format(new Date(time));
    } catch (Exception ex) {
      Log.e("RVVH Reservation", "Could not create time string");
      return "XX";
    }
  }
}
