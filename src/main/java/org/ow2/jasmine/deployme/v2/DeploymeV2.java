package org.ow2.jasmine.deployme.v2;

import java.util.List;

import org.ow2.jasmine.deployme.api.IDeployme;
import org.ow2.jasmine.deployme.api.IServer;
import org.ow2.jasmine.deployme.api.extensions.IDeploymeExtension;
import org.ow2.jasmine.deployme.api.modules.IDeploymeModule;
import org.ow2.jasmine.deployme.v2.generated.DomainType;
import org.ow2.jasmine.deployme.v2.generated.ServerType;
import org.ow2.jasmine.deployme.v2.generated.TopologyType;

/**
 * Deployment instance of a version 2 topology: the selected server is handed to each extension
 * and module.
 */
public class DeploymeV2 implements IDeployme {

    /**
     * The topology.
     */
    private final TopologyType topology;

    /**
     * The bound deployme extensions.
     */
    private final List<IDeploymeExtension> extensions;

    /**
     * The bound deployme modules.
     */
    private final List<IDeploymeModule> modules;

    public DeploymeV2(TopologyType topology, List<IDeploymeExtension> extensions, List<IDeploymeModule> modules) {
        this.topology = topology;
        this.extensions = extensions;
        this.modules = modules;
    }

    public void applyConfiguration(String machine, String domain, String server, String cluster) {
        IServer selected = getServer(domain, server);
        if (selected == null || !selected.getMachineName().equals(machine) || !selected.getClusterName().equals(cluster)) {
            throw new IllegalArgumentException("No server " + server + " of domain " + domain + " on machine " + machine
                    + " in cluster " + cluster + " in the topology");
        }
        for (IDeploymeExtension extension : extensions) {
            extension.applyConfiguration(selected);
        }
        for (IDeploymeModule module : modules) {
            module.applyConfiguration(selected);
        }
    }

    /**
     * @param domainName : name of the domain to look for the server.
     * @param serverName : name of the server to be found.
     * @return the server, or <code>null</code> when the topology has none of that name in that domain.
     */
    public IServer getServer(String domainName, String serverName) {
        for (DomainType domain : topology.getDomain()) {
            if (domain.getName().equals(domainName)) {
                for (ServerType server : domain.getServer()) {
                    if (server.getName().equals(serverName)) {
                        return new Server(domainName, server);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A server of the topology, with the name of its domain.
     */
    public static class Server implements IServer {

        private final String domainName;

        private final ServerType server;

        Server(String domainName, ServerType server) {
            this.domainName = domainName;
            this.server = server;
        }

        public String getName() {
            return server.getName();
        }

        public String getDomainName() {
            return domainName;
        }

        public String getMachineName() {
            return server.getMachine();
        }

        public String getClusterName() {
            return server.getCluster();
        }
    }
}
