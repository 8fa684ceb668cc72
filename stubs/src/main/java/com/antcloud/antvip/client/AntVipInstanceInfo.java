/* Stand-in for the AntVIP client's instance and product asked for. */
package com.antcloud.antvip.client;

public class AntVipInstanceInfo {

    private String instanceId;
    private String product;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }
}
