package org.ow2.jasmine.deployme.api;

/**
 * A deployment instance built from a loaded topology.
 */
public interface IDeployme {

    /**
     * Applies the configuration of the server named <code>server</code> in the domain
     * <code>domain</code>, on the machine <code>machine</code> and in the cluster <code>cluster</code>.
     *
     * @throws IllegalArgumentException when the topology has no such server.
     */
    void applyConfiguration(String machine, String domain, String server, String cluster);
}
