/* Stand-in for the AntVIP client's instance and product asked for. */
package com.antcloud.antvip.client;

public class AntVipInstanceInfo {

    private String product;

    /**
     * There is one instance here.
     */
    public void setInstanceId(String instanceId) {
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
