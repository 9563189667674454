package org.ow2.jasmine.deployme.api;

/**
 * Versions of the deploy-me.xml.
 */
public enum DeploymeVersion {
    DEPLOYME_1,
    DEPLOYME_2
}
