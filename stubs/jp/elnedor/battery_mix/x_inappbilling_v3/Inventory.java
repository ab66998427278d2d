/*
 * Stand-in for the in-app billing inventory (a billing service is not rebuilt here): it owns no
 * purchase.
 */
package jp.elnedor.battery_mix.x_inappbilling_v3;

public class Inventory {
    public Purchase getPurchase(String sku) {
        return null;
    }
}
