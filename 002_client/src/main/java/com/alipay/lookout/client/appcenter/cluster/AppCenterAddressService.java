/*
 * Supplies the lookout agent address for reporting, first from the parent SOFA cluster lookup and,
 * when that yields nothing, from a list of agent hosts pushed in by the AppCenter pull task. The
 * list is replaced as a whole on each update, and one entry is picked at random per lookup so
 * reports spread across the listed agents.
 */
package com.alipay.lookout.client.appcenter.cluster;

import com.alipay.lookout.client.report.SofaClusterAddressService;
import com.alipay.lookout.common.log.LookoutLoggerFactory;
import com.alipay.lookout.remote.report.Address;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Append customize list of agent server
 * @see SofaClusterAddressService
 */
public class AppCenterAddressService extends SofaClusterAddressService {

    private static final Logger LOGGER  = LookoutLoggerFactory
                                            .getLogger(AppCenterAddressService.class);
    private Random              random  = new Random();
    /**
     * Starts empty and is swapped for a new list by each setAgentServerVipList call rather than
     * edited in place.
     */
    private List<Address>       agentServerVipList;

    public AppCenterAddressService() {
        this(null);
    }

    public AppCenterAddressService(String appName) {
        super(appName);
        agentServerVipList = new LinkedList<Address>();
    }

    public List<Address> getAgentServerVipList() {
        return this.agentServerVipList;
    }

    /**
     * Builds a fresh list and skips null or blank entries, so ["a", " ", "b"] yields two
     * addresses; a null or empty input leaves the fallback list empty.
     */
    public void setAgentServerVipList(List<String> agentServerVipListStr) {
        List<Address> addressList = new LinkedList<Address>();
        if (agentServerVipListStr != null && agentServerVipListStr.size() > 0) {
            for (String ip : agentServerVipListStr) {
                if (StringUtils.isNotBlank(ip)) {
                    addressList.add(new Address(ip));
                }
            }
        }
        this.agentServerVipList = addressList;
    }

    @Override
    public boolean isAgentServerExisted() {
        if (super.isAgentServerExisted()) {
            return true;
        }
        return this.agentServerVipList.size() > 0;
    }

    @Override
    public Address getAgentServerHost() {
        // A non-null address from the parent is returned as is, so the vip list is used only as a
        // fallback.
        Address address = super.getAgentServerHost();
        if (address != null) {
            return address;
        }

        if (this.agentServerVipList.size() > 0) {
            return addressesLoadBalance(this.agentServerVipList);
        }
        return null;
    }

    public Address addressesLoadBalance(List<Address> addresses) {
        if (addresses == null || addresses.size() == 0) {
            return null;
        }

        // nextInt(size) gives a uniform index from 0 to size-1, so with three addresses each is
        // chosen about a third of the time.
        int randomNodeIdx = this.random.nextInt(addresses.size());
        Address targetAddress = addresses.get(randomNodeIdx);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Selected target lookout agent ip is [" + targetAddress + "] in "
                         + addresses);
        }

        return targetAddress;
    }

}
