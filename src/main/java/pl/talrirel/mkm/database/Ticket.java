/*
 * Gson maps the JSON keys id, name, date_start, date_end and season onto the public fields, and
 * getDateEndMillis turns the end date into epoch milliseconds.
 */
package pl.talrirel.mkm.database;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A ticket the user owns.
 */
public class Ticket {

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("date_start")
    public Date dateStart;

    @SerializedName("date_end")
    public Date dateEnd;

    @SerializedName("season")
    public boolean season;

    public long getDateEndMillis() {
        // A null dateEnd throws NullPointerException here.
        return dateEnd.getTime();
    }
}
