/*
 * Callbacks a host activity implements; MainActivity uses them to switch tabs, log out or open a
 * dashboard.
 */
package ch.landerel.carsharing.example_gui;

import ch.landerel.ccorebtlib.CAppLib;

public interface OnFragmentInteractionListener {
    public void changeFragment(int fragId);

    public void closeImmediately();

    public void openReservation(CAppLib.Reservation reservation);
    public void openCar(CAppLib.Car car);
}
