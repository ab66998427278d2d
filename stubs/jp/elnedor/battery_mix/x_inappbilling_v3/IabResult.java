/*
 * Stand-in for the in-app billing result (a billing service is not rebuilt here): a response
 * code, 0 meaning success, and a message.
 */
package jp.elnedor.battery_mix.x_inappbilling_v3;

public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
