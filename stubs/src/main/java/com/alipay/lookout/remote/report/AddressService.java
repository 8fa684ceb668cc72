/* Stand-in for the metrics library's source of the agent server's address. */
package com.alipay.lookout.remote.report;

public interface AddressService {

    void setAgentServerVip(String agentServerVip);

    boolean isAgentServerExisted();

    Address getAgentServerHost();

    void clearAddressCache();
}
