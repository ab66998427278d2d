/*
 * Stand-in for an in-app billing purchase (a billing service is not rebuilt here); the stand-in
 * helper never makes one.
 */
package jp.elnedor.battery_mix.x_inappbilling_v3;

public class Purchase {
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;

    Purchase(String sku, long purchaseTime, int purchaseState) {
        this.sku = sku;
        this.purchaseTime = purchaseTime;
        this.purchaseState = purchaseState;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }
}
