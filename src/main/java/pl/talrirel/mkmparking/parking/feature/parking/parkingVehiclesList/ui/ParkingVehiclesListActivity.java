/*
 * Lists the user's vehicles in one of two modes, chosen by the starting intent. Parking mode shows
 * each plate with its zone and end time. Vehicles-only mode shows the plates alone, with an add
 * row and tap-to-remove. The first load, adding and removing all go through load, which runs the
 * call and, on an OK answer, rebuilds the vehicles list and the adapter rows in the same order, so
 * a row position indexes vehicles.
 */
package pl.talrirel.mkmparking.parking.feature.parking.parkingVehiclesList.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.talrirel.mkmparking.R;
import pl.talrirel.mkmparking.core.data.api.parkings.ParkingApi;
import pl.talrirel.mkmparking.core.data.api.parkings.models.response.VehiclesResponse;
import pl.talrirel.mkmparking.core.domain.usecase.ApiUseCase;
import pl.talrirel.mkmparking.core.scheduler.SchedulerProvider;
import pl.talrirel.mkmparking.core.ui.ResponseObserver;

/**
 * The user's vehicles: with their current parking, or (only-vehicles mode) with adding a plate
 * number and removing a vehicle.
 */
public class ParkingVehiclesListActivity extends AppCompatActivity {

    /**
     * Intent extra key. When it is absent, onCreate reads false and the screen opens in parking
     * mode.
     */
    private static final String ONLY_VEHICLES = "ONLY_VEHICLES";

    private final ParkingApi api = new ParkingApi();
    private final SchedulerProvider schedulerProvider = new SchedulerProvider();
    private final List<VehiclesResponse.Vehicle> vehicles = new ArrayList<>();
    /**
     * Uses the default locale and prints hours and minutes only, so a parking end shows its time
     * of day without a date.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private ArrayAdapter<String> adapter;
    private boolean onlyVehicles;

    public static Intent createVehiclesWithParkingListIntent(Context context) {
        return new Intent(context, ParkingVehiclesListActivity.class);
    }

    public static Intent createOnlyVehiclesListIntent(Context context) {
        return new Intent(context, ParkingVehiclesListActivity.class).putExtra(ONLY_VEHICLES, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        onlyVehicles = getIntent().getBooleanExtra(ONLY_VEHICLES, false);
        setTitle(onlyVehicles ? R.string.nav_add_remove_vehicle : R.string.nav_parkings);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        if (onlyVehicles) {
            findViewById(R.id.add_row).setVisibility(View.VISIBLE);
            // Only vehicles-only mode reacts to taps; a tap asks for confirmation before removing
            // the plate at that position.
            list.setOnItemClickListener((parent, view, position, id) -> confirmRemove(vehicles.get(position).plate));
        }
        // The first load needs no request data, so null is passed and the request function ignores
        // it.
        load(new ApiUseCase<Void, VehiclesResponse>(schedulerProvider, none -> api.getVehicles()), null);
    }

    public void onAdd(View view) {
        EditText plate = findViewById(R.id.plate);
        // The plate is trimmed and upper-cased in the root locale, so " wx 1234 " is sent as "WX
        // 1234" whatever the device language.
        String number = plate.getText().toString().trim().toUpperCase(Locale.ROOT);
        if (number.isEmpty()) {
            ResponseObserver.showMessage(this, getString(R.string.empty_plate));
            return;
        }
        // The field is cleared before the call, so the typed plate is gone even if the server then
        // refuses it.
        plate.setText("");
        load(new ApiUseCase<String, VehiclesResponse>(schedulerProvider, api::addVehicle), number);
    }

    private void confirmRemove(String plate) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.remove_vehicle, plate))
                .setPositiveButton(R.string.yes, (dialog, which) ->
                        load(new ApiUseCase<String, VehiclesResponse>(schedulerProvider, api::removeVehicle), plate))
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Generic over the request type, so one answer handler serves the argument-less load as well
     * as add and remove, which take a plate.
     */
    private <T> void load(ApiUseCase<T, VehiclesResponse> useCase, T request) {
        useCase.execute(request, new ResponseObserver<VehiclesResponse>(this) {
            @Override
            protected void onOk(VehiclesResponse response) {
                // The answer is treated as the complete list: the old entries are dropped before
                // the new ones are added.
                vehicles.clear();
                vehicles.addAll(response.vehicles);
                adapter.clear();
                for (VehiclesResponse.Vehicle vehicle : vehicles) {
                    // In parking mode a vehicle in zone A until 14:30 gets its plate, a line
                    // break, then parking_until filled with A and 14:30; a null zone gives the
                    // no-parking text instead.
                    adapter.add(onlyVehicles ? vehicle.plate : vehicle.plate + "\n" + (vehicle.zone == null
                            ? getString(R.string.no_parking)
                            : getString(R.string.parking_until, vehicle.zone, timeFormat.format(vehicle.parkingEnd))));
                }
            }
        });
    }
}
