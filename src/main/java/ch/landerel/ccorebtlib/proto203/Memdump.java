/*
 * Version-independent view of a parsed memory dump: has-methods report which groups exist, getters
 * read dashboard and fuel-card data, and the constants fix the unit and charge-type strings.
 */
package ch.landerel.ccorebtlib.proto203;

public interface Memdump {
    String DISTANCE_UNIT_KM = "km";
    String DISTANCE_UNIT_MI = "mi";

    String CHARGE_TYPE_FUEL = "Fuel";
    String CHARGE_TYPE_CHARGE = "Charge";

    boolean hasDashboardGroup();
    String getIgnitionState();
    String getLoginState();
    String getChargeType();
    int getMileage();
    String getDistanceUnit();
    int getPercent();

    boolean hasAccessoriesGroup();
    boolean hasAccessoryStatesGroup();
    boolean hasFuelCards();
    String[] getFuelCardOutPins();
}
