/*
 * Gson target for a city's configuration: screen messages, feature switches, a purchase limit and
 * several integer times, each bound to a JSON key through SerializedName. When a key is missing,
 * boolean fields stay false and int fields stay 0. The purchase limit is an Integer, so it stays
 * null when its key is absent.
 */
package pl.talrirel.mkm.api.configuration;

import com.google.gson.annotations.SerializedName;

public class ConfigurationModel {

    @SerializedName("message_on_main_screen")
    public String messageOnMainScreen;

    @SerializedName("message_on_one_time_tickets_purchase")
    public String messageOnOneTimeTicketsPurchase;

    @SerializedName("message_on_season_tickets_purchase")
    public String messageOnSeasonTicketsPurchase;

    @SerializedName("message_on_activation")
    public String messageOnActivation;

    /**
     * Each switch reads a JSON true or false. A missing key leaves the Java default of false
     * rather than failing the parse.
     */
    @SerializedName("qr_scan_button_enabled")
    public boolean qrScanButtonEnabled;

    @SerializedName("pin_enabled")
    public boolean isPinEnabled;

    @SerializedName("offline_cache_enabled")
    public boolean isOfflineCacheEnabled;

    @SerializedName("qr_codes_per_user_enabled")
    public boolean isQrCodesPerUserEnabled;

    @SerializedName("auto_activate_one_time_tickets_on_purchase_enabled")
    public boolean autoActivateOneTimeTicketsOnPurchaseEnabled;

    @SerializedName("many_ticket_types_on_one_time_tickets_purchase_enabled")
    public boolean manyTicketTypesOnOneTimeTicketsPurchaseEnabled;

    @SerializedName("season_tickets_purchase_enabled")
    public boolean seasonTicketsPurchaseEnabled;

    @SerializedName("one_time_tickets_purchase_enabled")
    public boolean oneTimeTicketsPurchaseEnabled;

    @SerializedName("one_time_tickets_purchase_form_enabled")
    public boolean oneTimeTicketsPurchaseFormEnabled;

    /**
     * Boxed, so an absent key or a JSON null gives null instead of 0. Readers must check for null
     * before unboxing.
     */
    @SerializedName("one_time_tickets_purchase_count_limit")
    public Integer oneTimeTicketsPurchaseCountLimit;

    @SerializedName("tickets_activation_enabled")
    public boolean ticketsActivationEnabled;

    /**
     * These four ints are passed through exactly as the server sends them, with no unit conversion
     * or range check here.
     */
    @SerializedName("time_for_single_activation")
    public int timeForSingleActivation;

    @SerializedName("blockade_time_on_activation")
    public int blockadeTimeOnActivation;

    @SerializedName("blockade_time_on_renew")
    public int blockadeTimeOnRenew;

    @SerializedName("time_to_renew_ticket_before_expiration")
    public int timeToRenewTicketBeforeExpiration;
}
