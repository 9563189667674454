/*
 * Boots Felix from its default configuration properties, waits for an IDeployMeService to be
 * registered, then registers a proxy IDeploymeModule from outside the bundle. It deploys a version
 * 2 topology and checks both the service's server lookup and the single call the module receives,
 * then stops the framework.
 */
package org.ow2.jasmine.deployme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Starts Felix as the README does (conf/config.properties, the bundles of target/bundle) and uses
 * the service that the iPOJO instance registers. The bundle's own classes are reached by reflection.
 */
public class DeployMeServiceHostIT {

    @Test
    public void theInstanceDeploysAndHandsTheServerToAModuleOfAnotherBundle() throws Exception {
        Map<String, String> config = Main.loadConfigProperties();
        // Keeps the Gogo shell from reading the console, so the test does not block on it.
        config.put("gosh.args", "--nointeractive");
        Framework framework = new FrameworkFactory().newFramework(config);
        framework.init();
        // Installs and starts the configured bundles between init and start, so they run once the
        // framework starts.
        AutoProcessor.process(config, framework.getBundleContext());
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            ServiceTracker<Object, Object> tracker = new ServiceTracker<Object, Object>(context,
                    "org.ow2.jasmine.deployme.api.IDeployMeService", null);
            // true tracks all services, even those whose interface class is not shared with the
            // test's class loader.
            tracker.open(true);
            // Waits up to 20 seconds; null means the service never appeared.
            Object service = tracker.waitForService(20000);
            assertNotNull("IDeployMeService is not registered", service);

            // The module interface must come from the service's class loader so that the bundle
            // accepts the proxy as a module.
            Class<?> moduleType = service.getClass().getClassLoader()
                    .loadClass("org.ow2.jasmine.deployme.api.modules.IDeploymeModule");
            final List<Object> received = new ArrayList<Object>();
            // Records the argument of each applyConfiguration call (add returns true) and answers
            // null to any other method.
            Object module = Proxy.newProxyInstance(moduleType.getClassLoader(), new Class<?>[] {moduleType},
                    (proxy, method, args) -> method.getName().equals("applyConfiguration") ? received.add(args[0]) : null);
            context.registerService(moduleType.getName(), module, null);

            Method deploy = service.getClass().getMethod("deploy", URL.class, String.class, String.class, String.class, String.class);
            // Asks for server s3 of domain d2 on machine m1 in cluster c2, as the resource file
            // defines it.
            deploy.invoke(service, getClass().getResource("/deploy-me-v2.xml"), "m1", "d2", "s3", "c2");
            Object server = service.getClass().getMethod("getServer", String.class, String.class).invoke(service, "d2", "s3");
            assertEquals("m1", server.getClass().getMethod("getMachineName").invoke(server));
            // Exactly one call: the module was registered before the single deploy.
            assertEquals(1, received.size());
            assertEquals("s3", received.get(0).getClass().getMethod("getName").invoke(received.get(0)));
        } finally {
            // Stops and waits, so the framework does not outlive the test.
            framework.stop();
            framework.waitForStop(20000);
        }
    }
}
