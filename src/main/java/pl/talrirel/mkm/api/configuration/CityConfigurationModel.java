/*
 * Gson target for the configuration reply: a numeric status code plus the nested configuration
 * object.
 */
package pl.talrirel.mkm.api.configuration;

import com.google.gson.annotations.SerializedName;

public class CityConfigurationModel {
    @SerializedName("status")
    Integer status;

    @SerializedName("config")
    ConfigurationModel configurationModel;
}
