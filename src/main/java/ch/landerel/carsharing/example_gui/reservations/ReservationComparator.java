package ch.landerel.carsharing.example_gui.reservations;

import android.os.Build;

import ch.landerel.ccorebtlib.CAppLib;

import java.util.Comparator;

/**
 * Orders reservations by start date, expired reservations last.
 */

class ReservationComparator implements Comparator<CAppLib.Reservation> {

  @Override
  public int compare(CAppLib.Reservation x, CAppLib.Reservation y) {
    // Below KitKat all reservations compare equal, so Collections.sort, being stable, keeps their
    // input order.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // An expired reservation sorts after one that is not.
      if (x.getState() == CAppLib.Reservation.STATE.EXPIRED && y.getState() != CAppLib.Reservation.STATE.EXPIRED) return 1;
      if (y.getState() == CAppLib.Reservation.STATE.EXPIRED && x.getState() != CAppLib.Reservation.STATE.EXPIRED) return -1;
      // Otherwise, and between two expired ones, earlier start dates sort first.
      return x.startDate < y.startDate ? -1 : (x.startDate == y.startDate ? 0 : 1);
    } else {
      return 0;
    }
  }
}
