package org.ow2.jasmine.deployme.api;

/**
 * A server of a topology.
 */
public interface IServer {

    String getName();

    String getDomainName();

    String getMachineName();

    String getClusterName();
}
