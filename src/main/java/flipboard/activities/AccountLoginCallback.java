/*
 * Single-method callback that receives an AccountLoginActivity instance when invoked.
 */
package flipboard.activities;

public interface AccountLoginCallback {
    void onAccountLogin(AccountLoginActivity accountLoginActivity);
}
