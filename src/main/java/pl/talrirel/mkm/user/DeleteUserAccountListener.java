/*
 * Callbacks for account deletion: start and end bracket the attempt, then one outcome.
 */
package pl.talrirel.mkm.user;

public interface DeleteUserAccountListener {
    void onTaskStart();

    void onTaskEnd();

    void onSuccess();

    void onUnknownError();

    void onInternetConnectionError();

    void onErrorMessage();
}
