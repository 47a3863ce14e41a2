/*
 * RecyclerView adapter for a list of CAppLib cars that the owner supplies through setCars; each
 * row is filled by CarViewHolder.bind. The owner's OnCarClickListener receives row taps and, when
 * each row is bound, answers whether that car is shown as reserved.
 */
package ch.landerel.carsharing.example_gui.vehicles;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.landerel.carsharing.R;
import ch.landerel.ccorebtlib.CAppLib;

import java.util.List;

/**
 * Lists the nearby cars
 */
public class CarListAdapter extends RecyclerView.Adapter<CarViewHolder> {

    public interface OnCarClickListener {
        void onCarClick(CAppLib.Car car);

        boolean hasReservationForCar(CAppLib.Car car);
    }

    private List<CAppLib.Car> cars;
    private OnCarClickListener listener;
    private Context context;


    CarListAdapter(Context context, OnCarClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_car, parent, false);
        // Replaces the constructor's context with the RecyclerView's own context, which
        // onBindViewHolder then passes to bind for resource lookups.
        context = parent.getContext();
        return new CarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CarViewHolder holder, int position) {

        CAppLib.Car car = cars.get(position);

        holder.bind(context, car, listener.hasReservationForCar(car), listener);

    }

    @Override
    public int getItemCount() {
        // cars starts unset, so setCars must run before the list asks for a count.
        return cars.size();
    }

    void setCars(List<CAppLib.Car> cars) {
        this.cars = cars;
        notifyDataSetChanged();
    }
}
