/*
 * Feeds the reservation list to a RecyclerView, binding each entry to a ReservationViewHolder and
 * passing clicks to a listener. setReservations groups the incoming list by state in this order:
 * READY, then READY_OUT_OF_RANGE, then STARTED and STARTED_OUT_OF_RANGE, then STARTED_EXPIRED,
 * then pending and expired ones sorted by ReservationComparator. States not named, such as
 * INVALID, are left out. The first four groups keep their input order. The reservation list stays
 * null until setReservations is first called.
 */
package ch.landerel.carsharing.example_gui.reservations;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.landerel.carsharing.R;
import ch.landerel.ccorebtlib.CAppLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReservationListAdapter extends RecyclerView.Adapter<ReservationViewHolder> {

  /**
   * Holds the reservations in display order, not in the order they were passed in.
   */
  private List<CAppLib.Reservation> reservations;
  private Context context;
  private OnReservationClickListener listener;

  ReservationListAdapter(Context context, OnReservationClickListener listener) {
    this.context = context;
    this.listener = listener;
  }

  @NonNull
  @Override
  public ReservationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.recycler_view_reservation, parent, false);
    // Replaced by the parent's context, which bind uses to look up strings and colours.
    context = parent.getContext();
    return new ReservationViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull ReservationViewHolder holder, int position) {
    CAppLib.Reservation reservation = reservations.get(position);
    // position indexes the grouped list built by setReservations.
    holder.bind(context, reservation, listener);
  }

  @Override
  public int getItemCount() {
    return reservations.size();
  }

  void setReservations(List<CAppLib.Reservation> reservations) {
    this.reservations = reservations;

    // Use a filter pattern to sort the reservations

    // filter for all which are currently available for a BT connection
    List<CAppLib.Reservation> sorted = new ArrayList<>();
    // Each loop walks the whole input once, so the order of the loops sets the order of the
    // groups.
    for (CAppLib.Reservation reservation : reservations) {
      if (reservation.getState() == CAppLib.Reservation.STATE.READY)
        sorted.add(reservation);
    }
    for (CAppLib.Reservation reservation : reservations) {
      if (reservation.getState() == CAppLib.Reservation.STATE.READY_OUT_OF_RANGE)
        sorted.add(reservation);
    }

    // Started reservations (NOT expired reservations)
    for (CAppLib.Reservation reservation : reservations) {
      if (reservation.getState() == CAppLib.Reservation.STATE.STARTED
          || reservation.getState() == CAppLib.Reservation.STATE.STARTED_OUT_OF_RANGE)
        sorted.add(reservation);
    }

    // Started but expired reservations
    for (CAppLib.Reservation reservation : reservations)
      if (reservation.getState() == CAppLib.Reservation.STATE.STARTED_EXPIRED)
        sorted.add(reservation);

    // filter for all that are still pending or expired
    List<CAppLib.Reservation> pending = new ArrayList<>();
    for (CAppLib.Reservation reservation : reservations) {
      if (reservation.getState() == CAppLib.Reservation.STATE.PENDING
          || reservation.getState() == CAppLib.Reservation.STATE.PENDING_NEED_REFRESH
          || reservation.getState() == CAppLib.Reservation.STATE.PENDING_OUT_OF_RANGE
          || reservation.getState() == CAppLib.Reservation.STATE.EXPIRED)
        pending.add(reservation);
    }
    // sort pending reservations
    Collections.sort(pending, new ReservationComparator());

    // Example: the input [EXPIRED e, READY r, PENDING p (start 10), STARTED s, PENDING q (start
    // 5)] becomes [r, s, q, p, e]. Below KitKat the comparator returns 0, and because
    // Collections.sort is stable the pending group then keeps its input order.
    this.reservations = sorted;

    this.reservations.addAll(pending);
    // A full refresh, because the grouping can move any row.
    notifyDataSetChanged();
  }

  /**
   * Receives the Reservation object of the clicked row.
   */
  public interface OnReservationClickListener {
    void onReservationClick(CAppLib.Reservation reservation);
  }
}
