/*
 * Checks that a version 1 topology holds the requested server: applyConfiguration scans each
 * domain and its servers and throws IllegalArgumentException when none matches.
 */
package org.ow2.jasmine.deployme.v1;

import org.ow2.jasmine.deployme.api.IDeployme;
import org.ow2.jasmine.deployme.v1.generated.Topology;

/**
 * Deployment instance of a version 1 topology.
 */
public class DeploymeV1 implements IDeployme {

    /**
     * The topology.
     */
    private final Topology topology;

    public DeploymeV1(Topology topology) {
        this.topology = topology;
    }

    public void applyConfiguration(String machine, String domain, String server, String cluster) {
        for (Topology.Domain currentDomain : topology.getDomain()) {
            if (currentDomain.getName().equals(domain)) {
                for (Topology.Domain.Server currentServer : currentDomain.getServer()) {
                    // A match needs the domain, the server name, the machine and the cluster to
                    // all be equal; e.g. the test topology has s2 of d1 on m2, so asking for it on
                    // m1 is rejected.
                    if (currentServer.getName().equals(server) && currentServer.getMachine().equals(machine)
                            && currentServer.getCluster().equals(cluster)) {
                        return;
                    }
                }
            }
        }
        // Reached only after every domain of that name and each of its servers was checked without
        // a full match.
        throw new IllegalArgumentException("No server " + server + " of domain " + domain + " on machine " + machine
                + " in cluster " + cluster + " in the topology");
    }
}
