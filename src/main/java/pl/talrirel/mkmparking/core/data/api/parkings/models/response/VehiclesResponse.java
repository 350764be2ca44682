package pl.talrirel.mkmparking.core.data.api.parkings.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * The user's vehicles, each with its current parking if any.
 */
public class VehiclesResponse extends BasicResponse {

    @SerializedName("vehicles")
    public List<Vehicle> vehicles;

    public static class Vehicle {
        @SerializedName("plate")
        public String plate;

        /** The zone of the current parking; null when the vehicle is not parked. */
        @SerializedName("zone")
        public String zone;

        @SerializedName("parking_end")
        public Date parkingEnd;
    }
}
