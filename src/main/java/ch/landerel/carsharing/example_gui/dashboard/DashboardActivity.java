/*
 * Shows one car's reservation and live state, and lets the user log in, log out, end the
 * reservation or read a fuel-card PIN. onCreate reads a reservation or a car from the intent
 * extras, fills the cells, and registers carListener before asking the car to recover. The library
 * then calls back into carListener, which switches the logged-in or logged-out layout, toggles the
 * fuel-card views and pushes readings. Each button starts an asynchronous car call, and its result
 * either changes the layout and may close the screen, or shows an error toast. isLoggedIn and
 * hasFuelCards are shared between these callbacks and decide what is visible.
 */
package ch.landerel.carsharing.example_gui.dashboard;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import ch.landerel.carsharing.R;
import ch.landerel.carsharing.ThemeColors;
import ch.landerel.carsharing.example_gui.ButtonCellView;
import ch.landerel.carsharing.example_gui.DescriptionCell;
import ch.landerel.carsharing.example_gui.TitleCellView;
import ch.landerel.carsharing.models.Config;
import ch.landerel.carsharing.models.Vendor;
import ch.landerel.ccorebtlib.CAppLib;

import java.text.DateFormat;
import java.util.Date;

public class DashboardActivity extends AppCompatActivity {

	private static final String TAG = "Dashboard";
	DescriptionCell modelNameCell, startCell, endCell, drivenDistanceCell, fillLevelCell;
	TitleCellView fuelCardTitleCell;
	/**
	 * Each button cell shows a progress indicator while its car call is pending; the indicator is
	 * turned off first in every result callback, on success or failure.
	 */
	ButtonCellView loginButton, logoutButton, endReservationButton, showPinButton;

	/**
	 * isLoggedIn gates whether dashboard readings are written. hasFuelCards keeps the last
	 * discovery result so that setLoggedIn can show the fuel-card views even when discovery
	 * arrived earlier.
	 */
	private boolean isLoggedIn = false, hasFuelCards = false;
	private CAppLib.Car car;
	private CAppLib.Reservation reservation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new ThemeColors(this);

		setContentView(R.layout.activity_dashboad);

		modelNameCell = findViewById(R.id.model_view);
		loginButton = findViewById(R.id.login_button);
		logoutButton = findViewById(R.id.logout_button);
		endReservationButton = findViewById(R.id.res_end_button);

		startCell = findViewById(R.id.reservation_start_view);
		endCell = findViewById(R.id.reservation_end_view);
		drivenDistanceCell = findViewById(R.id.driven_distance_view);
		fillLevelCell = findViewById(R.id.fill_level_view);

		fuelCardTitleCell = findViewById(R.id.fuel_card_title_view);
		showPinButton = findViewById(R.id.show_pin_button);

		loginButton.setListener(loginListener);
		logoutButton.setListener(logoutListener);
		endReservationButton.setListener(endResListener);
		showPinButton.setListener(pinListener);

		Config config = Vendor.getInstance(this).getConfig();

		// The logged-out layout is applied before the extras are checked, so the buttons have a
		// defined state even if the screen closes at once; recovered auth state may switch it
		// later.
		setLoggedOut();

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			this.finish();
			return;
		}

		// When a reservation is passed, its car is used and the separate "car" extra is not read.
		reservation = extras.getParcelable("reservation");
		if (reservation != null)
			car = reservation.car;
		else
			car = extras.getParcelable("car");

		setupCells();
		style(config);

		// The listener is registered before recover() so that state reported during recovery
		// reaches carListener. With no car, the screen keeps only the static cells.
		if (car != null) {
			car.registerCarListener(carListener);
			car.recover();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void style(Config config) {
		int primaryTextColor = Color.parseColor(config.style.color.primaryTextColor);

		loginButton.setColor(primaryTextColor);
		logoutButton.setColor(primaryTextColor);
		endReservationButton.setColor(primaryTextColor);
		showPinButton.setColor(primaryTextColor);
	}

	private void setupCells() {
		// The title falls back from the car name to the reservation's vehicle name, then to
		// "Dashboard" if that is null. The start and end cells are filled only when a reservation
		// exists.
		String name = car != null ? car.name : reservation.vehicleName;
		if (name == null)
			name = "Dashboard";

		setTitle(name);

		modelNameCell.setDescription(name);
		if (reservation != null) {
			startCell.setDescription(timeToString(reservation.startDate));
			endCell.setDescription(timeToString(reservation.endDate));
		}
	}


	private void setLoggedIn() {
		isLoggedIn = true;

		loginButton.setVisibility(View.GONE);
		logoutButton.setVisibility(View.VISIBLE);
		endReservationButton.setVisibility(View.VISIBLE);

		showFuelCardViews(hasFuelCards);
	}


	/**
	 * The fuel-card views are hidden here without clearing hasFuelCards, so a later login shows
	 * them again if a card was found.
	 */
	private void setLoggedOut() {
		isLoggedIn = false;

		loginButton.setVisibility(View.VISIBLE);
		logoutButton.setVisibility(View.GONE);
		endReservationButton.setVisibility(View.GONE);

		showFuelCardViews(false);
	}

	private void showFuelCardViews(boolean show) {
		if (show) {
			fuelCardTitleCell.setVisibility(View.VISIBLE);
			showPinButton.setVisibility(View.VISIBLE);
		} else {
			fuelCardTitleCell.setVisibility(View.GONE);
			showPinButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Every button listener follows the same pattern: without a car it shows a toast and returns;
	 * otherwise it shows progress, calls the car and handles the result in a callback.
	 */
	View.OnClickListener loginListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			if (car == null) {
				Toast.makeText(getApplicationContext(), "No car available", Toast.LENGTH_LONG).show();
				return;
			}
			loginButton.setProgressActive(true);
			car.login(new CAppLib.Car.ResultListener() {
				@Override
				public void onResult(boolean success, String[] values, CAppLib.Car.ResultListener.ERROR error) {
					loginButton.setProgressActive(false);
					if (success)
						setLoggedIn();
					else
						showErrorToast(error);
				}
			});
		}
	};
	/**
	 * A successful logout also closes the dashboard. A failure keeps it open, unless the error is
	 * DISCONNECTED, which closes it in showErrorToast.
	 */
	View.OnClickListener logoutListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			if (car == null) {
				Toast.makeText(getApplicationContext(), "No car available", Toast.LENGTH_LONG).show();
				return;
			}
			logoutButton.setProgressActive(true);
			car.logout(new CAppLib.Car.ResultListener() {
				@Override
				public void onResult(boolean success, String[] values, CAppLib.Car.ResultListener.ERROR error) {
					logoutButton.setProgressActive(false);
					if (success) {
						setLoggedOut();
						DashboardActivity.this.finish();
					} else
						showErrorToast(error);
				}
			});
		}
	};
	View.OnClickListener endResListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			if (car == null) {
				Toast.makeText(getApplicationContext(), "No car available", Toast.LENGTH_LONG).show();
				return;
			}
			endReservationButton.setProgressActive(true);
			car.endReservation(new CAppLib.Car.ResultListener() {
				@Override
				public void onResult(boolean success, String[] values, CAppLib.Car.ResultListener.ERROR error) {
					endReservationButton.setProgressActive(false);
					if (success) {
						setLoggedOut();
						DashboardActivity.this.finish();
					} else
						showErrorToast(error);
				}
			});
		}
	};
	View.OnClickListener pinListener = new View.OnClickListener() {
		@Override public void onClick(View view) {
			if (car == null) {
				Toast.makeText(getApplicationContext(), "No car available", Toast.LENGTH_LONG).show();
				return;
			}
			showPinButton.setProgressActive(true);
			car.getCardPin(new CAppLib.Car.ResultListener() {
				@Override
				public void onResult(boolean success, String[] values, CAppLib.Car.ResultListener.ERROR error) {
					showPinButton.setProgressActive(false);
					if (success) validateAndShowPin(values);
					else showErrorToast(error);
				}
			});
		}
	};


	CAppLib.Car.CarListener carListener = new CAppLib.Car.CarListener() {
		@Override public void onDashboardUpdate(CAppLib.Car.Dashboard dashboard) {
			updateVehicleStates(dashboard);
		}

		// Auth states other than LOGGED_IN and LOGGED_OUT leave the layout unchanged.
		@Override public void onRecoverAuthState(CAppLib.Car.AuthState authState) {
			Log.wtf(TAG, "RECOVER AUTH STATE");
			switch (authState) {
				case LOGGED_IN:
					setLoggedIn();
					break;
				case LOGGED_OUT:
					setLoggedOut();
					break;
			}
		}

		@Override
		public void onDiscoverFuelCard(boolean hasIt) {
			Log.wtf(TAG, "DISCOVER FUEL CARD");
			// The views are shown or hidden right away, whatever isLoggedIn is, and the flag is
			// kept for the next setLoggedIn.
			hasFuelCards = hasIt;
			showFuelCardViews(hasFuelCards);
		}

		@Override public void onLogoutAndDisconnect() {
			Log.wtf(TAG, "LOGOUT AND DISCONNECT");
		}
	};

	private void updateVehicleStates(CAppLib.Car.Dashboard dashboard) {
		// Readings that arrive while logged out are dropped. For example, milageKm 1234 with unit
		// "km" and petrolLevelPercent 56 display as "1234 km" and "56%".
		if (isLoggedIn) {
			String value = dashboard.milageKm + " " + dashboard.distanceUnit;
			drivenDistanceCell.setDescription(value);
			value = dashboard.petrolLevelPercent + "%";
			fillLevelCell.setDescription(value);
		}
	}


	private void showErrorToast(CAppLib.Car.ResultListener.ERROR error) {
		// The text starts as the internal-error message, and PERMISSION_DENIED and
		// INTERNAL_LIB_ERROR keep it. DISCONNECTED also finishes the activity, and the toast is
		// still shown afterwards.
		int textId = R.string.internal_error_occurred_msg;
		switch (error) {
			case DISCONNECTED:
				textId = R.string.vehicle_out_of_range;
				this.finish();
				break;
			case BUSY:
				textId = R.string.busy_msg;
				break;
			case NO_LOG_OUT_ENGINE_ON:
			case NO_RES_END_ENGINE_ON:
				textId = R.string.turn_engine_off;
				break;
			case NO_RES_KEY_NOT_IN_CAR:
				textId = R.string.put_key_back;
				break;
			case NO_LOG_OUT_WITH_APP:
				textId = R.string.error_no_logout_app;
				break;
			case TIME_OUT:
				textId = R.string.time_out_msg;
				break;
			case PERMISSION_DENIED: break;
			case INTERNAL_LIB_ERROR: break;
			default:
				textId = 0;
				break;
		}
		Toast.makeText(DashboardActivity.this, textId, Toast.LENGTH_SHORT).show();
	}

	private void validateAndShowPin(String values[]) {
		// Exactly one value is treated as the PIN. With zero values the remove_a_card message is
		// shown, and with two or more the one_card_only_pls message.
		if (values.length == 0) {
			Toast.makeText(DashboardActivity.this, R.string.remove_a_card, Toast.LENGTH_SHORT).show();
		} else if (values.length > 1) {
			Toast.makeText(DashboardActivity.this, R.string.one_card_only_pls, Toast.LENGTH_SHORT).show();
		} else {
			String pin = values[0];
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.fuel_card_pin_title))
					.setMessage(pin)
					.setNeutralButton(android.R.string.ok, null)
					.show();
		}
	}


	/**
	 * The time is formatted with the default locale's date-time format. Any exception is logged
	 * and yields "XX" instead of a date.
	 */
	private String timeToString(final long millisecondsSince1970) {
		try {
			return DateFormat.getDateTimeInstance().format(new Date(millisecondsSince1970));
		} catch (Exception e) {
			Log.e("RVVH Reservation", "Could not create time string");
			return "XX";
		}
	}

}
