package org.ow2.jasmine.deployme.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

/**
 * Tells the deploy-me.xml version from its namespaces, as named in deployme.properties.
 */
public final class DeployMEPropertiesManager {

    /**
     * Namespace of each version, keyed by the version name.
     */
    private static final Properties NAMESPACES = new Properties();

    static {
        try (InputStream in = DeployMEPropertiesManager.class.getResourceAsStream("deployme.properties")) {
            NAMESPACES.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read deployme.properties", e);
        }
    }

    private DeployMEPropertiesManager() {
    }

    /**
     * @param namespaces : namespaces of a deploy-me.xml, in document order.
     * @return the version of the first namespace that is known, or <code>null</code> when none is.
     */
    public static DeploymeVersion getDeploymeVersion(List<String> namespaces) {
        for (String namespace : namespaces) {
            for (DeploymeVersion version : DeploymeVersion.values()) {
                if (namespace.equals(NAMESPACES.getProperty(version.name()))) {
                    return version;
                }
            }
        }
        return null;
    }
}
