/* Stand-in for the host runtime's service that gives a plug-in's manifest fragment. */
package com.alipay.sofa.runtime.spi.archetype;

import java.util.jar.Manifest;

public interface ManifestFragmentService {

    Manifest getManifestFragment();
}
