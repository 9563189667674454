/*
 * Unit tests of DeployMeService without a framework: extensions and modules are bound by calling
 * its bind and unbind methods directly, and the resources deploy-me-v1.xml and deploy-me-v2.xml
 * supply the topologies. They cover version detection, loading from URLs and from text, server
 * lookup, rejection of unknown servers and documents, and which bound services are called.
 */
package org.ow2.jasmine.deployme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.ow2.jasmine.deployme.api.DeployMEPropertiesManager;
import org.ow2.jasmine.deployme.api.DeploymeVersion;
import org.ow2.jasmine.deployme.api.IServer;
import org.ow2.jasmine.deployme.api.extensions.IDeploymeExtension;
import org.ow2.jasmine.deployme.api.modules.IDeploymeModule;
import org.ow2.jasmine.deployme.v1.DeploymeV1;
import org.ow2.jasmine.deployme.v1.generated.Topology;
import org.ow2.jasmine.deployme.v2.DeploymeV2;
import org.ow2.jasmine.deployme.v2.generated.TopologyType;

public class DeployMeServiceTest {

    /**
     * A fresh service per test, since JUnit creates a new test instance for each test method.
     */
    private final DeployMeService service = new DeployMeService();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static URL url(String name) {
        return DeployMeServiceTest.class.getResource("/" + name);
    }

    private static String text(String name) throws Exception {
        // Decodes the resource as UTF-8 for the String overloads.
        return new String(Files.readAllBytes(Paths.get(url(name).toURI())), "UTF-8");
    }

    /**
     * Formats as domain/name@machine/cluster, e.g. d2/s3@m1/c2, so one assertion checks all four
     * values.
     */
    private static String describe(IServer server) {
        return server.getDomainName() + "/" + server.getName() + "@" + server.getMachineName() + "/" + server.getClusterName();
    }

    @Test
    public void deploysAV1File() throws Exception {
        service.deploy(url("deploy-me-v1.xml"), "m2", "d1", "s2", "c1");
        assertTrue(service.getDeployme() instanceof DeploymeV1);
        // After a v1 deploy, getServer returns null even for a server the v1 file holds.
        assertNull(service.getServer("d1", "s2"));
    }

    @Test
    public void deploysAV2TextAndFindsItsServers() throws Exception {
        // Before any deploy there is no server to find.
        assertNull(service.getServer("d2", "s3"));
        // The leading newline and spaces check that text input is trimmed, since an XML
        // declaration must come first.
        service.deploy("\n  " + text("deploy-me-v2.xml"), "m1", "d2", "s3", "c2");
        assertTrue(service.getDeployme() instanceof DeploymeV2);
        assertEquals("d2/s3@m1/c2", describe(service.getServer("d2", "s3")));
        // Lookup covers the whole topology, not only the deployed server.
        assertEquals("d1/s2@m2/c1", describe(service.getServer("d1", "s2")));
        // s3 exists only in d2, so looking in d1 gives null.
        assertNull(service.getServer("d1", "s3"));
    }

    @Test
    public void loadsATopologyThenBuildsItsInstance() throws Exception {
        service.loadTopology(text("deploy-me-v1.xml"));
        assertTrue(service.getTopology() instanceof Topology);
        service.loadTopology(url("deploy-me-v2.xml"));
        assertTrue(service.getTopology() instanceof TopologyType);
        // Loading alone builds no instance; initDeployme does, and getInstance returns that same
        // object.
        assertNull(service.getDeployme());
        service.initDeployme();
        assertTrue(service.getDeployme() instanceof DeploymeV2);
        assertSame(service.getDeployme(), service.getInstance());
    }

    @Test
    public void tellsTheVersionByTheFirstKnownNamespace() {
        // The unknown first namespace is skipped and the second one decides the version.
        assertEquals(DeploymeVersion.DEPLOYME_2,
                DeployMEPropertiesManager.getDeploymeVersion(Arrays.asList("urn:other", "urn:deployme:topology:v2")));
        assertNull(DeployMEPropertiesManager.getDeploymeVersion(Arrays.asList("urn:other")));
    }

    @Test
    public void deploysBothVersionsOnOneInstance() throws Exception {
        // The version is detected anew on each deploy, so one service switches between v1 and v2
        // instances.
        service.deploy(url("deploy-me-v2.xml"), "m1", "d1", "s1", "c1");
        service.deploy(url("deploy-me-v1.xml"), "m1", "d1", "s1", "c1");
        assertTrue(service.getDeployme() instanceof DeploymeV1);
        service.deploy(text("deploy-me-v2.xml"), "m1", "d1", "s1", "c1");
        assertTrue(service.getDeployme() instanceof DeploymeV2);
    }

    @Test
    public void tellsTheVersionOfATopologyThatIsNoPlainFile() throws Exception {
        service.deploy(url("deploy-me-v1.xml"), "m1", "d1", "s1", "c1");
        // The directory name holds a space, which the raw file: URL carries unescaped; the jar:
        // URL later reaches an entry inside an archive.
        Path spaced = Files.createDirectory(folder.getRoot().toPath().resolve("my topology")).resolve("deploy-me.xml");
        Files.write(spaced, text("deploy-me-v2.xml").getBytes("UTF-8"));
        service.deploy(new URL("file:" + spaced), "m1", "d1", "s1", "c1");
        assertTrue(service.getDeployme() instanceof DeploymeV2);
        File jar = folder.newFile("topology.jar");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar.toPath()))) {
            out.putNextEntry(new ZipEntry("deploy-me.xml"));
            out.write(text("deploy-me-v1.xml").getBytes("UTF-8"));
        }
        service.deploy(new URL("jar:" + jar.toURI() + "!/deploy-me.xml"), "m1", "d1", "s1", "c1");
        assertTrue(service.getDeployme() instanceof DeploymeV1);
    }

    @Test
    public void rejectsAServerThatTheTopologyLacks() throws Exception {
        // s3 lies only in d2, so asking for it in d1 fails, and the message names the server.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> service.deploy(url("deploy-me-v2.xml"), "m1", "d1", "s3", "c2"));
        assertTrue(e.getMessage().contains("s3"));
        // s2 of d1 in the v1 file is on m2, so m1 fails.
        assertThrows(IllegalArgumentException.class, () -> service.deploy(url("deploy-me-v1.xml"), "m1", "d1", "s2", "c1"));
        // s1 of d1 is in cluster c1, so asking for c2 fails.
        assertThrows(IllegalArgumentException.class, () -> service.deploy(url("deploy-me-v2.xml"), "m1", "d1", "s1", "c2"));
    }

    @Test
    public void rejectsMalformedAndUnknownDocuments() {
        // Malformed XML and an unknown namespace both end in JAXBException, and neither leaves an
        // instance behind.
        assertThrows(JAXBException.class, () -> service.deploy("<topology", "m1", "d1", "s1", "c1"));
        assertThrows(JAXBException.class, () -> service.deploy(
                "<topology xmlns='urn:other'><domain name='d1'><server name='s1' machine='m1' cluster='c1'/></domain></topology>",
                "m1", "d1", "s1", "c1"));
        assertNull(service.getDeployme());
    }

    @Test
    public void handsTheServerToBoundExtensionsOnV2Only() throws Exception {
        List<IServer> received = new ArrayList<IServer>();
        service.bindDeploymeExtension((IDeploymeExtension) received::add);
        service.deploy(url("deploy-me-v1.xml"), "m1", "d1", "s1", "c1");
        service.deploy(url("deploy-me-v2.xml"), "m1", "d1", "s1", "c1");
        // Only the v2 deploy calls the extension; the v1 deploy before it adds nothing.
        assertEquals(1, received.size());
        assertEquals("d1/s1@m1/c1", describe(received.get(0)));
    }

    @Test
    public void stopsCallingAnUnboundModule() throws Exception {
        List<IServer> received = new ArrayList<IServer>();
        IDeploymeModule module = received::add;
        service.bindDeploymeModule(module);
        service.deploy(url("deploy-me-v2.xml"), "m2", "d1", "s2", "c1");
        // After unbinding, the second deploy must not reach the module, leaving one recorded call.
        service.unbindDeploymeModule(module);
        service.deploy(url("deploy-me-v2.xml"), "m2", "d1", "s2", "c1");
        assertEquals(1, received.size());
        assertEquals("d1/s2@m2/c1", describe(received.get(0)));
    }
}
