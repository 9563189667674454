package org.ow2.jasmine.deployme.api.modules;

import org.ow2.jasmine.deployme.api.IServer;

/**
 * A deployme module, provided as a service by another bundle.
 */
public interface IDeploymeModule {

    /**
     * Applies the module to the server being deployed.
     */
    void applyConfiguration(IServer server);
}
