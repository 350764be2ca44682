/*
 * Runs the configuration download as an AsyncTask and reports the result to a
 * GetCityConfigurationListener on the main thread. onPreExecute calls onTaskStart. doInBackground
 * builds a fresh CityConfiguration and fetches the city given as the first execute argument.
 * onPostExecute then calls onTaskEnd, followed by the outcome callback chosen by the returned
 * Status.
 */
package pl.talrirel.mkm.configuration;

import android.os.AsyncTask;

import pl.talrirel.mkm.api.configuration.CityConfiguration;

public class GetCityConfiguration extends AsyncTask<Integer, Void, CityConfiguration.Status> {

    private CityConfiguration cityConfiguration;

    private final GetCityConfigurationListener listener;

    public GetCityConfiguration(GetCityConfigurationListener listener) {
        this.listener = listener;
    }

    @Override
    protected CityConfiguration.Status doInBackground(Integer... integers) {
        cityConfiguration = new CityConfiguration();
        // Only the first argument is used, so execute must receive at least one city id.
        int cityId = integers[0];

        return cityConfiguration.getConfiguration(cityId);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onTaskStart();
    }

    @Override
    protected void onPostExecute(CityConfiguration.Status status) {
        super.onPostExecute(status);
        // onTaskEnd runs before the outcome callback, so a listener can hide progress before
        // reacting to the result.
        listener.onTaskEnd();

        switch (status) {
            case OK:
                // The model comes from the CityConfiguration instance created in doInBackground of
                // this same run.
                listener.onSuccess(cityConfiguration.configurationModel);
                break;
            case EMPTY:
                listener.onErrorMessage();
                break;
            case NO_CONNECTION:
                listener.onInternetConnectionError();
                break;
            default:
                listener.onUnknownError();
                break;
        }
    }


}
