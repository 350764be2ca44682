/*
 * Gson base class for the parking API answers; the status is tested against two codes, so any
 * other value counts as neither OK nor invalid token.
 */
package pl.talrirel.mkmparking.core.data.api.parkings.models.response;

import com.google.gson.annotations.SerializedName;

/**
 * What every parking API answer carries.
 */
public class BasicResponse {

    public static final int STATUS_OK = 1;
    public static final int STATUS_INVALID_TOKEN = 5;

    @SerializedName("status")
    public int status;

    @SerializedName("message")
    public String message;

    public boolean isStatusOk() {
        return status == STATUS_OK;
    }

    public boolean isStatusInvalidToken() {
        return status == STATUS_INVALID_TOKEN;
    }
}
