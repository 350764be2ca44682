package pl.talrirel.mkmparking.core.data.api.parkings.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The city's swimming pools.
 */
public class PoolsResponse extends BasicResponse {

    @SerializedName("pools")
    public List<Pool> pools;

    public static class Pool {
        @SerializedName("id")
        public int id;

        @SerializedName("name")
        public String name;

        /** The season ticket's price in hundredths of a złoty. */
        @SerializedName("season_ticket_price")
        public int seasonTicketPrice;
    }
}
