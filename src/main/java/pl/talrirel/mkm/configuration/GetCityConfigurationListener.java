/*
 * Callbacks for the configuration task: a start/end pair around the work, then one outcome method
 * per run, chosen from the result Status.
 */
package pl.talrirel.mkm.configuration;

import pl.talrirel.mkm.api.configuration.ConfigurationModel;

public interface GetCityConfigurationListener {

    void onTaskStart();
    void onTaskEnd();

    void onInternetConnectionError();
    void onSuccess(ConfigurationModel configurationModel);
    void onErrorMessage();

    void onUnknownError();
}
