/* Stand-in for the AntVIP client's listener of a product's servers. */
package com.antcloud.antvip.client;

import java.util.List;

public interface AntVipListener {

    void onChanged(List<RealServer> realServers);
}
