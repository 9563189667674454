package org.ow2.jasmine.deployme.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.ow2.jasmine.deployme.v1.generated.Topology;
import org.ow2.jasmine.deployme.v2.generated.TopologyType;
import org.xml.sax.SAXException;

/**
 * Loads a deploy-me.xml, validated against the XSD of its version: a {@link TopologyType} for
 * DEPLOYME_2, a {@link Topology} for any other version.
 */
public class XmlLoader {

    /**
     * The loaded topology.
     */
    private final Object topology;

    /**
     * @param topologyUrl : URL of the deploy-me.xml.
     * @param version : its version.
     */
    public XmlLoader(URL topologyUrl, DeploymeVersion version) throws SAXException, JAXBException, IOException {
        try (InputStream in = topologyUrl.openStream()) {
            topology = load(new StreamSource(in, topologyUrl.toExternalForm()), version);
        }
    }

    /**
     * @param topologyXml : String content of the deploy-me.xml.
     * @param version : its version.
     */
    public XmlLoader(String topologyXml, DeploymeVersion version) throws SAXException, JAXBException {
        // Trimmed as for the version detection: an XML declaration must come first.
        topology = load(new StreamSource(new StringReader(topologyXml.trim())), version);
    }

    private static Object load(Source source, DeploymeVersion version) throws SAXException, JAXBException {
        boolean v2 = DeploymeVersion.DEPLOYME_2.equals(version);
        Class<?> type = v2 ? TopologyType.class : Topology.class;
        URL xsd = XmlLoader.class.getResource(v2 ? "/xsd/deploy-me-v2.xsd" : "/xsd/deploy-me-v1.xsd");
        Unmarshaller unmarshaller = JAXBContext.newInstance(type.getPackage().getName(), type.getClassLoader())
                .createUnmarshaller();
        unmarshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd));
        return unmarshaller.unmarshal(source, type).getValue();
    }

    /**
     * @return the loaded topology.
     */
    public Object getTopology() {
        return topology;
    }
}
