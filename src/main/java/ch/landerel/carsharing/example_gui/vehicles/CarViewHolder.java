/*
 * Holds the name and status views of one car row. bind stores the car, context and reservation
 * flag in fields, and setupViews then reads them, so the fields must be set first.
 */
package ch.landerel.carsharing.example_gui.vehicles;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ch.landerel.carsharing.R;
import ch.landerel.ccorebtlib.CAppLib;

/**
 * Binds an item in the list
 */
class CarViewHolder extends RecyclerView.ViewHolder {

    private Context context;
    private TextView name;
    private TextView state;
    private CAppLib.Car car;
    private boolean hasReservation;

    CarViewHolder(@NonNull View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.car_name_text);
        state = itemView.findViewById(R.id.car_status_text);
    }

    void bind(Context context, CAppLib.Car car, boolean hasReservation, final CarListAdapter.OnCarClickListener listener) {
        this.context = context;
        this.car = car;
        this.hasReservation = hasReservation;

        setupViews();

        // The click listener is replaced on every bind, so a recycled row forwards taps for the
        // car it currently shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onCarClick(car);
            }
        });

    }

    private void setupViews() {

        name.setText(this.car.name);
        state.setText(context.getResources().getText(R.string.vehicle_nearby));
        // The status text is always the vehicle_nearby string; only its color depends on the flag:
        // carGreen when hasReservation is true, carBlack otherwise.
        int statusTextColor = hasReservation
                ? context.getResources().getColor(R.color.carGreen)
                : context.getResources().getColor(R.color.carBlack);
        state.setTextColor(statusTextColor);

    }
}
