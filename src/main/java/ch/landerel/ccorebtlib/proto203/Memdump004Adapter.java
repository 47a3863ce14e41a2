/*
 * Exposes a format-4 memory dump through the Memdump interface. The constructor looks up the
 * dashboard, accessories and accessory-states groups once, and each later call reads from them. A
 * group can be null, which the matching has-method reports. The getters dereference their group
 * directly, so callers must check the has-method first or get a NullPointerException.
 * getFuelCardOutPins needs both the accessories and the accessory-states groups.
 */
package ch.landerel.ccorebtlib.proto203;

import ch.landerel.memdump.struct.Memdump004;
import ch.landerel.memdump.util.MemdumpUtil;

import java.util.ArrayList;
import java.util.List;

public class Memdump004Adapter implements Memdump {
    private final Memdump004.Dashboard dashboard;
    private final Memdump004.Accessories accessories;
    private final Memdump004.AccessoryStates accessoryStates;

    public Memdump004Adapter(ch.landerel.memdump.Memdump memdump) throws Exception {
        dashboard = memdump.type(Memdump004.Dashboard.class);
        accessories = memdump.type(Memdump004.Accessories.class);
        accessoryStates = memdump.type(Memdump004.AccessoryStates.class);
    }

    @Override public boolean hasDashboardGroup() { return dashboard != null; }

    @Override public String getIgnitionState() { return dashboard.ignitionState().toString(); }

    @Override public String getChargeType() {
        // Only a NOT_CONFIGURED cable state maps to Fuel; every other state reports Charge.
        return (dashboard.chargeCableState() == Memdump004.ChargeCableState.NOT_CONFIGURED) ? Memdump.CHARGE_TYPE_FUEL : Memdump.CHARGE_TYPE_CHARGE;
    }

    @Override public String getLoginState() { return dashboard.bcMode().toString(); }

    @Override public int getMileage() { return dashboard.drivenDistance().amount(); }

    @Override public String getDistanceUnit() {
        // Any unit other than KM is reported as miles.
        return (dashboard.drivenDistance().lengthUnit() == Memdump004.LengthUnit.KM) ? Memdump.DISTANCE_UNIT_KM : Memdump.DISTANCE_UNIT_MI;
    }

    @Override public int getPercent() { return dashboard.chargeFuelLevel().value(); }

    @Override public boolean hasAccessoriesGroup() { return accessories != null; }

    @Override public boolean hasFuelCards() {
        for (Memdump004.Accessory accessory: accessories.items()) {
            if (accessory.type() == Memdump004.AccessoryType.FUEL_CARD) return true;
        }
        return false;
    }

    @Override public boolean hasAccessoryStatesGroup() { return accessoryStates != null; }

    /**
     * Pairs each fuel-card accessory with its state entry by short chip id and collects, in
     * accessory order, the formatted pins of cards whose state is STATE_OUT; e.g. cards with pins
     * 1111 (out) and 2222 (in) yield only the formatted pin of the first card.
     */
    @Override public String[] getFuelCardOutPins() {
        List<String> fuelCardOutPins = new ArrayList<>();
        for (Memdump004.Accessory accessory: accessories.items()) {
            if (accessory.type() != Memdump004.AccessoryType.FUEL_CARD) continue;
            for (Memdump004.AccessoryState accessoryState: accessoryStates.items()) {
                // Ids are compared through their formatted text, so entries match when that text
                // is equal.
                if (!MemdumpUtil.format(accessory.chipIdShort()).equals(MemdumpUtil.format(accessoryState.chipIdShort()))) continue;
                if (accessoryState.state() == Memdump004.AccessoryStateState.STATE_OUT) fuelCardOutPins.add(MemdumpUtil.format(accessory.pin()));
                // Only the first state entry with a matching id counts, whatever its state; a card
                // with no matching entry adds nothing.
                break;
            }
        }
        return fuelCardOutPins.toArray(new String[0]);
    }
}
