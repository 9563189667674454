/*
 * Declares the service that loads a deploy-me.xml topology, from a URL or from its XML text, and
 * applies the configuration of one server, chosen by its machine, domain, server and cluster
 * names.
 */
package org.ow2.jasmine.deployme.api;

import java.io.IOException;
import java.net.URL;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

/**
 * The DeployMe service: loads a deploy-me.xml topology and applies the configuration of one of its
 * servers.
 */
public interface IDeployMeService {

    void deploy(URL topologyUrl, String machine, String domain, String server, String cluster) throws SAXException, JAXBException, IOException;

    void deploy(String topologyXml, String machine, String domain, String server, String cluster) throws IOException, SAXException, JAXBException;

    void loadTopology(URL topologyUrl) throws SAXException, JAXBException, IOException;

    void loadTopology(String topology) throws SAXException, JAXBException, IOException;

    void initDeployme();

    IDeployme getDeployme();

    IDeployme getInstance();

    /**
     * Typed Object because the loaded topology is a different generated class for each version.
     */
    @Deprecated
    Object getTopology();

    IServer getServer(String domainName, String serverName);
}
