package org.ow2.jasmine.deployme.api.extensions;

import org.ow2.jasmine.deployme.api.IServer;

/**
 * A deployme extension, provided as a service by another bundle.
 */
public interface IDeploymeExtension {

    /**
     * Applies the extension to the server being deployed.
     */
    void applyConfiguration(IServer server);
}
