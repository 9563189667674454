package org.ow2.jasmine.deployme;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.ow2.jasmine.deployme.api.DeployMEPropertiesManager;
import org.ow2.jasmine.deployme.api.DeploymeVersion;
import org.ow2.jasmine.deployme.api.IDeployMeService;
import org.ow2.jasmine.deployme.api.IDeployme;
import org.ow2.jasmine.deployme.api.IServer;
import org.ow2.jasmine.deployme.api.XmlLoader;
import org.ow2.jasmine.deployme.api.extensions.IDeploymeExtension;
import org.ow2.jasmine.deployme.api.modules.IDeploymeModule;
import org.ow2.jasmine.deployme.v1.DeploymeV1;
import org.ow2.jasmine.deployme.v1.generated.Topology;
import org.ow2.jasmine.deployme.v2.DeploymeV2;
import org.ow2.jasmine.deployme.v2.generated.TopologyType;
import org.ow2.util.log.Log;
import org.ow2.util.log.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DeployMeService implementation.
 *
 */
public class DeployMeService implements IDeployMeService, Pojo {

	/**
	 * Logger
	 */
	protected static Log logger = LogFactory.getLog(DeployMeService.class);

	/**
	 * Used to find namespaces in an XML document
	 */
    public static final Pattern XMLNS_PATTERN = Pattern.compile("xmlns.*");

	/**
	 * the available deployme extensions;
	 */
    private List<IDeploymeExtension> availableExtensions;

	/**
	 * the available deployme modules;
	 */
    private List<IDeploymeModule> availableModules;

	/**
	 * The deployme instance.
	 */
    private IDeployme deployme;

	/**
	 * Version of the deploy-me.xml.
	 */
    private DeploymeVersion deploymeVersion;

	/**
	 * Topology of a deploying system, V1,V2
	 */
    protected Object topology;

	/**
	 * List namespaces of the deploy-me.xml .
	 */
    protected Map<String, Node> namespaces;

    /**
     * Apache iPojo constructor.
     */
    public DeployMeService() {
        // With no instance manager, setInstanceManager returns at once. Every Managed and
        // Intercepted flag stays false, so fields and methods are used directly.
        this(null);
    }

    /**
     * Apache iPojo constructor.
     *
     * @param manager
     */
    private DeployMeService(InstanceManager manager) {
        // Must run before the setters below so the Managed flags are already set. Otherwise the
        // initial map and lists would land in the plain fields while later reads go to the
        // instance manager.
        setInstanceManager(manager);

        // init lists
        setNamespacesField(new LinkedHashMap<String, Node>());
        // Plain lists: binding the same extension or module twice stores it twice.
        setAvailableExtensionsField(new ArrayList<IDeploymeExtension>());
        setAvailableModulesField(new ArrayList<IDeploymeModule>());

    }

	/**
	 * The instance manager.
	 */
    private InstanceManager instanceManager;

    /**
     * The field by which the iPOJO manipulator knows a class as manipulated and leaves it as it is.
     * The manager is held in instanceManager; this one stays null.
     */
    private InstanceManager __IM;
    
    /**
     * Field interception.
     */
    private boolean topologyManaged;
    
    /**
     * Each field is read and written only through its accessor pair. When the field name is
     * registered with the instance manager, the value is held by the manager and the Java field is
     * left unused.
     */
    Object getTopologyField() {
        if (!topologyManaged) {
            return topology;
        } else {
            return /* Intercepted Field */instanceManager.onGet(this,"topology");
        }
    }
    
    void setTopologyField(Object topology) {
        if (!topologyManaged) {
            this.topology = topology;
        } else {
            instanceManager.onSet(this, "topology", topology);
        }
    }
    
    /**
     * Field interception.
     */
    private boolean namespacesManaged;
    
    /**
     * Maps namespace URI to the element that declared it, in first-declaration order.
     */
    Map getNamespacesField() {
        if (!namespacesManaged) {
            return namespaces;
        } else {
            return (Map) /* Intercepted Field */instanceManager.onGet(this,"namespaces");
        }
    }
    
    void setNamespacesField(Map namespaces) {
        if (!namespacesManaged) {
            this.namespaces = namespaces;
        } else {
            instanceManager.onSet(this, "namespaces", namespaces);
        }
    }
    
    /**
     * Field interception.
     */
    private boolean deploymeVersionManaged;
    
    DeploymeVersion getDeploymeVersionField() {
        if (!deploymeVersionManaged) {
            return deploymeVersion;
        } else {
            return (DeploymeVersion) /* Intercepted Field */instanceManager.onGet(this,"deploymeVersion");
        }
    }
    
    void setDeploymeVersionField(DeploymeVersion deploymeVersion) {
        if (!deploymeVersionManaged) {
            this.deploymeVersion = deploymeVersion;
        } else {
            instanceManager.onSet(this, "deploymeVersion", deploymeVersion);
        }
    }
    
    /**
     * Field interception.
     */
    private boolean deploymeManaged;
    
    IDeployme getDeploymeField() {
        if (!deploymeManaged) {
            return deployme;
        } else {
            return (IDeployme) /* Intercepted Field */instanceManager.onGet(this,"deployme");
        }
    }
    
    void setDeploymeField(IDeployme deployme) {
        if (!deploymeManaged) {
            this.deployme = deployme;
        } else {
            instanceManager.onSet(this, "deployme", deployme);
        }
    }
    
    /**
     * Field interception.
     */
    private boolean availableExtensionsManaged;
    
    List getAvailableExtensionsField() {
        if (!availableExtensionsManaged) {
            return availableExtensions;
        } else {
            return (List) /* Intercepted Field */instanceManager.onGet(this,"availableExtensions");
        }
    }
    
    void setAvailableExtensionsField(List availableExtensions) {
        if (!availableExtensionsManaged) {
            this.availableExtensions = availableExtensions;
        } else {
            instanceManager.onSet(this, "availableExtensions", availableExtensions);
        }
    }
    
    /**
     * Field interception.
     */
    private boolean availableModulesManaged;
    
    List getAvailableModulesField() {
        if (!availableModulesManaged) {
            return availableModules;
        } else {
            return (List) /* Intercepted Field */instanceManager.onGet(this,"availableModules");
        }
    }
    
    void setAvailableModulesField(List availableModules) {
        if (!availableModulesManaged) {
            this.availableModules = availableModules;
        } else {
            instanceManager.onSet(this, "availableModules", availableModules);
        }
    }
    
    /**
     * Method interception.
     */
    private boolean getTopologyIntercepted;
    
    /**
     * <p>Retrieves the topology object.</p>
     *
     */
    @Deprecated
    public Object getTopology()  {
        // With interception on, onEntry, the body and onExit (with the result) run in that order.
        // Any Throwable is passed to onError and rethrown unchanged. Every wrapper below follows
        // this pattern and is keyed by name plus parameter types with dots replaced by
        // underscores, e.g. "loadTopology$java_net_URL", which must match the strings tested in
        // setInstanceManager.
        if (!getTopologyIntercepted) {
            return getTopologyImpl();
        } else {
            try {
                instanceManager.onEntry(this, "getTopology", new Object[] { });
                Object result = getTopologyImpl();
                instanceManager.onExit(this, "getTopology", result);
                return result;
            } catch (Throwable e) {
                instanceManager.onError(this, "getTopology", e);
                throw e;
            }
        }
    }
    private Object getTopologyImpl() {
        return getTopologyField();
    }
    
    /**
     * Method interception.
     */
    private boolean deployUrlIntercepted;
    
    /**
     * <p>
     * All in one method which execute sequentially loadTopology, init. Loads the
     * deployment topology file : Builds the instances, with the deploy instance
     * factories, and connects the dependencies. Configures themselves. Publishes
     * themselves lately so that they are ready.
     * </p>
     *
     * @param topologyUrl : URL of the deployment description file, deploy-me.xml.
     * @param domain : Domain name.
     * @param server : Server name.
     * @param cluster : Cluster name.
     * @param machine : Machine name.
     * @throws SAXException
     * @throws JAXBException
     * @throws IOException
     */
    public void deploy(URL topologyUrl, String machine, String domain, String server, String cluster) throws SAXException, JAXBException, IOException {
        if (!deployUrlIntercepted) {
            deployUrlImpl(topologyUrl, machine, domain, server, cluster);
        } else {
            try {
                instanceManager.onEntry(this, "deploy$java_net_URL$java_lang_String$java_lang_String$java_lang_String$java_lang_String", new Object[] { topologyUrl, machine, domain, server, cluster });
                deployUrlImpl(topologyUrl, machine, domain, server, cluster);
                instanceManager.onExit(this, "deploy$java_net_URL$java_lang_String$java_lang_String$java_lang_String$java_lang_String", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "deploy$java_net_URL$java_lang_String$java_lang_String$java_lang_String$java_lang_String", e);
                // throw e compiles despite the narrower throws clause because only the checked
                // exceptions of the try body can reach it. Callers therefore see the same
                // exception types they would see without interception.
                throw e;
            }
        }
    }
    /**
     * The order matters: loadTopology sets both the version and the topology that initDeployme
     * reads, so init must come second.
     */
    private void deployUrlImpl(URL topologyUrl, String machine, String domain, String server, String cluster) throws SAXException, JAXBException, IOException {
        // Load the topology
        loadTopology(topologyUrl);
        // Call init
        init(machine, domain, server, cluster);
    }
    
    /**
     * Method interception.
     */
    private boolean deployStringIntercepted;
    
    /**
     * <p>
     * All in one method which execute sequentially loadTopology, init. Loads the
     * deployment topology file : Builds the instances, with the deploy instance
     * factories, and connects the dependencies. Configures themselves. Publishes
     * themselves lately so that they are ready.
     * </p>
     *
     * @param topologyXml : String content of the deployment description file, deploy-me.xml.
     * @param domain : Domain name.
     * @param server : Server name.
     * @param cluster : Cluster name.
     * @param machine : Machine name.
     * @throws IOException
     * @throws SAXException
     * @throws JAXBException
     */
    public void deploy(String topologyXml, String machine, String domain, String server, String cluster) throws IOException, SAXException, JAXBException {
        if (!deployStringIntercepted) {
            deployStringImpl(topologyXml, machine, domain, server, cluster);
        } else {
            try {
                instanceManager.onEntry(this, "deploy$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String", new Object[] { topologyXml, machine, domain, server, cluster });
                deployStringImpl(topologyXml, machine, domain, server, cluster);
                instanceManager.onExit(this, "deploy$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "deploy$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String", e);
                throw e;
            }
        }
    }
    private void deployStringImpl(String topologyXml, String machine, String domain, String server, String cluster) throws IOException, SAXException, JAXBException {
        // Load the topology
        loadTopology(topologyXml);
        // Call init
        init(machine, domain, server, cluster);
    }
    
    /**
     * Method interception.
     */
    private boolean initIntercepted;
    
    /**
     * <p>
     * Configure the deployment system. (Configures machine, domain, server, cluster
     * names and connects the dependencies.)
     * </p>
     *
     * @param domain : Domain name.
     * @param server : Server name.
     * @param cluster : Cluster name.
     * @param machine : Machine name.
     */
    private void init(String machine, String domain, String server, String cluster) {
        if (!initIntercepted) {
            initImpl(machine, domain, server, cluster);
        } else {
            try {
                instanceManager.onEntry(this, "init$java_lang_String$java_lang_String$java_lang_String$java_lang_String", new Object[] { machine, domain, server, cluster });
                initImpl(machine, domain, server, cluster);
                instanceManager.onExit(this, "init$java_lang_String$java_lang_String$java_lang_String$java_lang_String", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "init$java_lang_String$java_lang_String$java_lang_String$java_lang_String", e);
                throw e;
            }
        }
    }
    private void initImpl(String machine, String domain, String server, String cluster) {
        // Both branches of initDeploymeImpl assign a new instance, replacing any earlier one,
        // before the configuration is applied to it.
        initDeployme();
        getDeploymeField().applyConfiguration(machine, domain, server, cluster);
    }
    
    /**
     * Method interception.
     */
    private boolean initDeploymeIntercepted;
    
    /**
     * <p>
     * Builds the Deployme instance matching the deploy-me.xml version.
     * </p>
     */
    public void initDeployme() {
        if (!initDeploymeIntercepted) {
            initDeploymeImpl();
        } else {
            try {
                instanceManager.onEntry(this, "initDeployme", new Object[] {  });
                initDeploymeImpl();
                instanceManager.onExit(this, "initDeployme", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "initDeployme", e);
                throw e;
            }
        }
    }
    private void initDeploymeImpl() {
        // Any version other than DEPLOYME_2, including null when none was detected, builds a V1
        // instance. The cast must match the type XmlLoader produced for the same version, or a
        // ClassCastException is thrown here.
        if (DeploymeVersion.DEPLOYME_2.equals(getDeploymeVersionField())) {
            // Only the V2 instance receives the currently bound extensions and modules; V1 is
            // built from the topology alone.
            setDeploymeField(new DeploymeV2((TopologyType) getTopologyField(), getAvailableExtensionsField(),
            		getAvailableModulesField()));
        } else {
            setDeploymeField(new DeploymeV1((Topology) getTopologyField()));
        }
    }
    
    /**
     * Method interception.
     */
    private boolean getDeploymeIntercepted;
    
    /**
     * <p>
     * Retrieves the Deployme object.
     * </p>
     *
     * @return Deployme : the Deployme object.
     */
    public IDeployme getDeployme() {
        if (!getDeploymeIntercepted) {
            return getDeploymeImpl();
        } else {
            try {
                instanceManager.onEntry(this, "getDeployme", new Object[] {  });
                IDeployme result = getDeploymeImpl();
                instanceManager.onExit(this, "getDeployme", result);
                return result;
            } catch (Throwable e) {
                instanceManager.onError(this, "getDeployme", e);
                throw e;
            }
        }
    }
    private IDeployme getDeploymeImpl() {
        return getDeploymeField();
    }
    
    /**
     * Method interception.
     */
    private boolean loadTopologyUrlIntercepted;
    
    /**
     * <p>
     * Load the deployment topology based on the current deploy-me.xml.
     * </p>
     *
     * @param topologyUrl : URL of the deployment description file, deploy-me.xml.
     * @throws SAXException
     * @throws JAXBException
     * @throws IOException
     */
    public void loadTopology(URL topologyUrl) throws SAXException, JAXBException, IOException {
        if (!loadTopologyUrlIntercepted) {
            loadTopologyUrlImpl(topologyUrl);
        } else {
            try {
                instanceManager.onEntry(this, "loadTopology$java_net_URL", new Object[] { topologyUrl });
                loadTopologyUrlImpl(topologyUrl);
                instanceManager.onExit(this, "loadTopology$java_net_URL", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "loadTopology$java_net_URL", e);
                throw e;
            }
        }
    }
    /**
     * The version must be known before XmlLoader is built, since it is passed to its constructor.
     */
    private void loadTopologyUrlImpl(URL urlTopology) throws SAXException, JAXBException, IOException {
        // Find The deploy-me.xml version
        initDeploymeVersion(urlTopology);
        // Create the XmlLoader instance to load the topology
        XmlLoader xmlLoader = new XmlLoader(urlTopology, getDeploymeVersionField());
        // Get the topology
        setTopologyField(xmlLoader.getTopology());
    }
    
    /**
     * Method interception.
     */
    private boolean loadTopologyStringIntercepted;
    
    /**
     * <p>
     * Load the deployment topology based on the current deploy-me.xml.
     * </p>
     *
     * @param topology : String content of the deployment description file, deploy-me.xml.
     * @throws SAXException
     * @throws JAXBException
     * @throws IOException
     */
    public void loadTopology(String topology) throws SAXException, JAXBException, IOException {
        if (!loadTopologyStringIntercepted) {
            loadTopologyStringImpl(topology);
        } else {
            try {
                instanceManager.onEntry(this, "loadTopology$java_lang_String", new Object[] { topology });
                loadTopologyStringImpl(topology);
                instanceManager.onExit(this, "loadTopology$java_lang_String", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "loadTopology$java_lang_String", e);
                throw e;
            }
        }
    }
    private void loadTopologyStringImpl(String topology) throws SAXException, JAXBException, IOException {
        // Find the deploy-me.xml version
        initDeploymeVersion(topology);
        // Create the XmlLoader instance to load the topology
        XmlLoader xmlLoader = new XmlLoader(topology, getDeploymeVersionField());
        // Get the topology
        setTopologyField(xmlLoader.getTopology());
    }
    
    /**
     * Method interception.
     */
    private boolean initDeploymeVersionUrlIntercepted;
    
    /**
     * <p>
     * Finds the DeployMe version of the deploy-me.xml associated to the specified URL.
     * </p>
     *
     * @param topologyURL
     */
    private void initDeploymeVersion(URL topologyURL) {
        if (!initDeploymeVersionUrlIntercepted) {
            initDeploymeVersionUrlImpl(topologyURL);
        } else {
            try {
                instanceManager.onEntry(this, "initDeploymeVersion$java_net_URL", new Object[] { topologyURL });
                initDeploymeVersionUrlImpl(topologyURL);
                instanceManager.onExit(this, "initDeploymeVersion$java_net_URL", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "initDeploymeVersion$java_net_URL", e);
                throw e;
            }
        }
    }
    private void initDeploymeVersionUrlImpl(URL topologyURL) {
        try {
            // File(URI) accepts only absolute file: URIs; other schemes throw
            // IllegalArgumentException.
            initDeploymeVersion(new File(topologyURL.toURI()));
        } catch (URISyntaxException | IllegalArgumentException e) {
            // Not a file (a jar entry, a bundle resource, unescaped characters): the version is
            // found from the content read through the URL, as XmlLoader then reads it.
            try (InputStream in = topologyURL.openStream()) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1;) {
                    content.write(buffer, 0, read);
                }
                initDeploymeVersion(new String(content.toByteArray(), "UTF-8"));
            } catch (IOException ioe) {
                logger.error("Cannot read the URL " + topologyURL, ioe);
            }
        }
        
    }
    
    /**
     * Method interception.
     */
    private boolean initDeploymeVersionStringIntercepted;
    
    /**
     * <p>
     * Finds the DeployMe version of the specified deploy-me.xml.
     * </p>
     *
     * @param topology : String content of the deployment description file, deploy-me.xml.
     */
    private void initDeploymeVersion(String topology) {
        if (!initDeploymeVersionStringIntercepted) {
            initDeploymeVersionStringImpl(topology);
        } else {
            try {
                instanceManager.onEntry(this, "initDeploymeVersion$java_lang_String", new Object[] { topology });
                initDeploymeVersionStringImpl(topology);
                instanceManager.onExit(this, "initDeploymeVersion$java_lang_String", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "initDeploymeVersion$java_lang_String", e);
                throw e;
            }
        }
    }
    private void initDeploymeVersionStringImpl(String topology) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
        Document document = null;
        // Do not resolve external entities or DTDs
        try {
            // The three features share one try block. If one is unsupported, the ones after it are
            // not set, and the error is only logged before parsing goes on.
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            logger.error("Cannot disable external entities of the DocumentBuilder", e);
        }
        // Get instance of the document builder object
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            logger.error("Cannot get the instance of the DocumentBuilder", e);
        }
        // documentBuilder is null only when newDocumentBuilder failed; document then stays null.
        if (documentBuilder != null) {
            try {
                // topology must be non-null, since trim() is called on it. Trimming matters
                // because an XML declaration must be the very first characters of a document, so
                // leading whitespace or newlines would make the parse fail.
                document = documentBuilder.parse(new InputSource(new StringReader(topology.trim())));
            } catch (SAXException e) {
                // The full XML content is written into the log message.
                logger.error("Cannot parse XML content of " + topology, e);
            } catch (IOException e) {
                logger.error("Cannot parse XML content of " + topology, e);
            }
        }
        // Called even when parsing failed; the Document overload handles a null document.
        initDeploymeVersion(document);
    }
    
    /**
     * Method interception.
     */
    private boolean initDeploymeVersionFileIntercepted;
    
    /**
     * <p>
     * Finds the DeployMe version of the specified deploy-me.xml file.
     * </p>
     *
     * @param topologyFile
     */
    private void initDeploymeVersion(File topologyFile) {
        if (!initDeploymeVersionFileIntercepted) {
            initDeploymeVersionFileImpl(topologyFile);
        } else {
            try {
                instanceManager.onEntry(this, "initDeploymeVersion$java_io_File", new Object[] { topologyFile });
                initDeploymeVersionFileImpl(topologyFile);
                instanceManager.onExit(this, "initDeploymeVersion$java_io_File", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "initDeploymeVersion$java_io_File", e);
                throw e;
            }
        }
    }
    private void initDeploymeVersionFileImpl(File topologyFile) {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
        Document document = null;
        // Do not resolve external entities or DTDs
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            logger.error("Cannot disable external entities of the DocumentBuilder", e);
        }
        // Get instance of the document builder object
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            logger.error("Cannot get the instance of the DocumentBuilder", e);
        }
        if (documentBuilder != null) {
            try {
                // Reads the file directly; a missing or unreadable file ends up in the IOException
                // branch and leaves document null.
                document = documentBuilder.parse(topologyFile);
            } catch (SAXException e) {
                logger.error("Cannot parse XML file " +
                        topologyFile.getAbsolutePath(), e);
            } catch (IOException e) {
                logger.error("Cannot parse XML file " +
                        topologyFile.getAbsolutePath(), e);
            }
        }
        initDeploymeVersion(document);
    }
    
    /**
     * Method interception.
     */
    private boolean initDeploymeVersionDocumentIntercepted;
    
    /**
     * <p>
     * Finds the DeployMe version of the specified XML document.
     * </p>
     *
     * @param document
     */
    private void initDeploymeVersion(Document document) {
        if (!initDeploymeVersionDocumentIntercepted) {
            initDeploymeVersionDocumentImpl(document);
        } else {
            try {
                instanceManager.onEntry(this, "initDeploymeVersion$org_w3c_dom_Document", new Object[] { document });
                initDeploymeVersionDocumentImpl(document);
                instanceManager.onExit(this, "initDeploymeVersion$org_w3c_dom_Document", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "initDeploymeVersion$org_w3c_dom_Document", e);
                throw e;
            }
        }
    }
    private void initDeploymeVersionDocumentImpl(Document document) {
        // Namespaces of an earlier load are dropped first, so only this document's count.
        getNamespacesField().clear();
        if (document != null) {
            // A null document (parse failure or no builder) leaves the namespaces map empty, and
            // the version is then null.
            getNamespace(document);
        }
        // The list is a copy of the keys of this document in first-declaration order.
        setDeploymeVersionField(DeployMEPropertiesManager.getDeploymeVersion(new ArrayList<String>(getNamespacesField().keySet())));
    }
    
    /**
     * Method interception.
     */
    private boolean getNamespaceIntercepted;
    
    /**
     * <p>
     * Get the namespace declared in the document.
     * </p>
     *
     * @param node
     */
    private void getNamespace(Node node) {
        if (!getNamespaceIntercepted) {
            getNamespaceImpl(node);
        } else {
            try {
                instanceManager.onEntry(this, "getNamespace$org_w3c_dom_Node", new Object[] { node });
                getNamespaceImpl(node);
                instanceManager.onExit(this, "getNamespace$org_w3c_dom_Node", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "getNamespace$org_w3c_dom_Node", e);
                throw e;
            }
        }
    }
    private void getNamespaceImpl(Node node) {
        // The direct children of node are examined, then each element's own children, once.
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node currentNode = nodeList.item(i);
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) currentNode;
                NamedNodeMap map = element.getAttributes();
                for (int y = 0; y < map.getLength(); y++) {
                    Attr attr = Attr.class.cast(map.item(y));
                    // matches() needs the whole attribute name to fit, and ".*" covers both
                    // "xmlns" and "xmlns:prefix".
                    if (XMLNS_PATTERN.matcher(attr.getName()).matches()) {
                        String curURI = attr.getValue();
                        // An empty value such as xmlns="" is not stored.
                        if ((curURI != null) && (!curURI.isEmpty())) {
                            // Keyed by URI: a URI declared on several elements keeps its first
                            // insertion position in the LinkedHashMap but maps to the last element
                            // visited.
                            getNamespacesField().put(curURI, currentNode);
                        }
                    }
                }
                getNamespace(currentNode);
            }
        }
    }
    
    /**
     * Method interception.
     */
    private boolean bindDeploymeExtensionIntercepted;
    
    /**
     * <p>
     * Sets the configurations.
     * </p>
     *
     * @param deploymeExtension : the available deployme extension.
     */
    public void bindDeploymeExtension(IDeploymeExtension deploymeExtension) {
        if (!bindDeploymeExtensionIntercepted) {
            bindDeploymeExtensionImpl(deploymeExtension);
        } else {
            try {
                instanceManager.onEntry(this, "bindDeploymeExtension$org_ow2_jasmine_deployme_api_extensions_IDeploymeExtension", new Object[] { deploymeExtension });
                bindDeploymeExtensionImpl(deploymeExtension);
                instanceManager.onExit(this, "bindDeploymeExtension$org_ow2_jasmine_deployme_api_extensions_IDeploymeExtension", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "bindDeploymeExtension$org_ow2_jasmine_deployme_api_extensions_IDeploymeExtension", e);
                throw e;
            }
        }
    }
    private void bindDeploymeExtensionImpl(IDeploymeExtension deploymeExtension) {
        getAvailableExtensionsField().add(deploymeExtension);
    }
    
    /**
     * Method interception.
     */
    private boolean unbindDeploymeExtensionIntercepted;
    
    /**
     * <p>
     * Removes the configurations.
     * </p>
     *
     * @param deploymeExtension : the available deployme extension.
     */
    public void unbindDeploymeExtension(IDeploymeExtension deploymeExtension) {
        if (!unbindDeploymeExtensionIntercepted) {
            unbindDeploymeExtensionImpl(deploymeExtension);
        } else {
            try {
                instanceManager.onEntry(this, "unbindDeploymeExtension$org_ow2_jasmine_deployme_api_extensions_IDeploymeExtension", new Object[] { deploymeExtension });
                unbindDeploymeExtensionImpl(deploymeExtension);
                instanceManager.onExit(this, "unbindDeploymeExtension$org_ow2_jasmine_deployme_api_extensions_IDeploymeExtension", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "unbindDeploymeExtension$org_ow2_jasmine_deployme_api_extensions_IDeploymeExtension", e);
                throw e;
            }
        }
    }
    private void unbindDeploymeExtensionImpl(IDeploymeExtension deploymeExtension) {
        // Removes only the first equal entry and does nothing when the extension is absent.
        getAvailableExtensionsField().remove(deploymeExtension);
    }
    
    /**
     * Method interception.
     */
    private boolean bindDeploymeModuleIntercepted;
    
    /**
     * <p>
     * Sets the configurations.
     * </p>
     *
     * @param deploymeModule : the available deployme module.
     */
    public void bindDeploymeModule(IDeploymeModule deploymeModule) {
        if (!bindDeploymeModuleIntercepted) {
            bindDeploymeModuleImpl(deploymeModule);
        } else {
            try {
                instanceManager.onEntry(this, "bindDeploymeModule$org_ow2_jasmine_deployme_api_modules_IDeploymeModule", new Object[] { deploymeModule });
                bindDeploymeModuleImpl(deploymeModule);
                instanceManager.onExit(this, "bindDeploymeModule$org_ow2_jasmine_deployme_api_modules_IDeploymeModule", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "bindDeploymeModule$org_ow2_jasmine_deployme_api_modules_IDeploymeModule", e);
                throw e;
            }
        }
    }
    private void bindDeploymeModuleImpl(IDeploymeModule deploymeModule) {
        getAvailableModulesField().add(deploymeModule);
    }
    
    /**
     * Method interception.
     */
    private boolean unbindDeploymeModuleIntercepted;
    
    /**
     * <p>
     * Removes the configurations.
     * </p>
     *
     * @param deploymeModule : the available deployme module.
     */
    public void unbindDeploymeModule(IDeploymeModule deploymeModule) {
        if (!unbindDeploymeModuleIntercepted) {
            unbindDeploymeModuleImpl(deploymeModule);
        } else {
            try {
                instanceManager.onEntry(this, "unbindDeploymeModule$org_ow2_jasmine_deployme_api_modules_IDeploymeModule", new Object[] { deploymeModule });
                unbindDeploymeModuleImpl(deploymeModule);
                instanceManager.onExit(this, "unbindDeploymeModule$org_ow2_jasmine_deployme_api_modules_IDeploymeModule", null);
            } catch (Throwable e) {
                instanceManager.onError(this, "unbindDeploymeModule$org_ow2_jasmine_deployme_api_modules_IDeploymeModule", e);
                throw e;
            }
        }
    }
    private void unbindDeploymeModuleImpl(IDeploymeModule deploymeModule) {
        // Removes only the first equal entry and does nothing when the module is absent.
        getAvailableModulesField().remove(deploymeModule);
    }
    
    /**
     * Method interception.
     */
    private boolean getInstanceIntercepted;
    
    /**
     * <p>
     * Retrieves the Deployme object.
     * </p>
     *
     * @return Deployme : the Deployme object.
     */
    public IDeployme getInstance() {
        if (!getInstanceIntercepted) {
            return getInstanceImpl();
        } else {
            try {
                instanceManager.onEntry(this, "getInstance", new Object[] {  });
                IDeployme result = getInstanceImpl();
                instanceManager.onExit(this, "getInstance", result);
                return result;
            } catch (Throwable e) {
                instanceManager.onError(this, "getInstance", e);
                throw e;
            }
        }
    }
    private IDeployme getInstanceImpl() {
        // Goes through the public getDeployme rather than the field, so that method's interception
        // also fires.
        return getDeployme();
    }
    
    /**
     * Method interception.
     */
    private boolean getServerIntercepted;
    
    /**
     * <p>
     * Retrieves server from the deployme instance.
     * </p>
     *
     * @param domainName : name of the domain to look for the server.
     * @param serverName : name of the server to be found.
     * @return <code>{@link IServer}</code> : if found, the instance of the corresponding server. Otherwise, <code>null</code>.
     */
    public IServer getServer(String domainName, String serverName) {
        if (!getServerIntercepted) {
            return getServerImpl(domainName, serverName);
        } else {
            try {
                instanceManager.onEntry(this, "getServer$java_lang_String$java_lang_String", new Object[] { domainName, serverName });
                IServer result = getServerImpl(domainName, serverName);
                instanceManager.onExit(this, "getServer$java_lang_String$java_lang_String", result);
                return result;
            } catch (Throwable e) {
                instanceManager.onError(this, "getServer$java_lang_String$java_lang_String", e);
                throw e;
            }
        }
    }
    private IServer getServerImpl(String domainName, String serverName) {
        IServer server = null;
        // Stays null until initDeployme has run, so getServer returns null before deploy.
        if (getDeploymeField() != null) {
            // A V1 instance never yields a server; null is returned for it.
            if (getDeploymeField() instanceof DeploymeV2) {
                DeploymeV2 deployme = (DeploymeV2) getDeploymeField();
                server = deployme.getServer(domainName, serverName);
            }
        }
        return server;
    }
    
    /**
     * Setter to inject the iPojo Instance Manager.
     *
     * @param manager
     */
    private void setInstanceManager(InstanceManager manager) {
        // Only the no-argument constructor passes null, which leaves all interception off.
        if (manager == null) {
            return;
        }
        instanceManager = manager;
        // Registered field names must equal the Java field names checked in the accessors above.
        Set registredFields = instanceManager.getRegistredFields();
        if (registredFields != null) {
            if (registredFields.contains("availableExtensions")) {
                availableExtensionsManaged = true;
            }
            if (registredFields.contains("availableModules")) {
                availableModulesManaged = true;
            }
            if (registredFields.contains("deployme")) {
                deploymeManaged = true;
            }
            if (registredFields.contains("deploymeVersion")) {
                deploymeVersionManaged = true;
            }
            if (registredFields.contains("namespaces")) {
                namespacesManaged = true;
            }
            if (registredFields.contains("topology")) {
                topologyManaged = true;
            }
        }
        // Method identifiers here must match, character for character, the ones passed to onEntry,
        // onExit and onError in each wrapper.
        Set registredMethods = instanceManager.getRegistredMethods();
        if (registredMethods != null) {
            if (registredMethods.contains("getTopology")) {
                getTopologyIntercepted = true;
            }
            if (registredMethods.contains("deploy$java_net_URL$java_lang_String$java_lang_String$java_lang_String$java_lang_String")) {
                deployUrlIntercepted = true;
            }
            if (registredMethods.contains("deploy$java_lang_String$java_lang_String$java_lang_String$java_lang_String$java_lang_String")) {
                deployStringIntercepted = true;
            }
            if (registredMethods.contains("init$java_lang_String$java_lang_String$java_lang_String$java_lang_String")) {
                initIntercepted = true;
            }
            if (registredMethods.contains("initDeployme")) {
                initDeploymeIntercepted = true;
            }
            if (registredMethods.contains("getDeployme")) {
                getDeploymeIntercepted = true;
            }
            if (registredMethods.contains("loadTopology$java_net_URL")) {
                loadTopologyUrlIntercepted = true;
            }
            if (registredMethods.contains("loadTopology$java_lang_String")) {
                loadTopologyStringIntercepted = true;
            }
            if (registredMethods.contains("initDeploymeVersion$java_net_URL")) {
                initDeploymeVersionUrlIntercepted = true;
            }
            if (registredMethods.contains("initDeploymeVersion$java_lang_String")) {
                initDeploymeVersionStringIntercepted = true;
            }
            if (registredMethods.contains("initDeploymeVersion$java_io_File")) {
                initDeploymeVersionFileIntercepted = true;
            }
            if (registredMethods.contains("initDeploymeVersion$org_w3c_dom_Document")) {
                initDeploymeVersionDocumentIntercepted = true;
            }
            if (registredMethods.contains("getNamespace$org_w3c_dom_Node")) {
                getNamespaceIntercepted = true;
            }
            if (registredMethods.contains("bindDeploymeExtension$org_ow2_jasmine_deployme_api_extensions_IDeploymeExtension")) {
                bindDeploymeExtensionIntercepted = true;
            }
            if (registredMethods.contains("unbindDeploymeExtension$org_ow2_jasmine_deployme_api_extensions_IDeploymeExtension")) {
                unbindDeploymeExtensionIntercepted = true;
            }
            if (registredMethods.contains("bindDeploymeModule$org_ow2_jasmine_deployme_api_modules_IDeploymeModule")) {
                bindDeploymeModuleIntercepted = true;
            }
            if (registredMethods.contains("unbindDeploymeModule$org_ow2_jasmine_deployme_api_modules_IDeploymeModule")) {
                unbindDeploymeModuleIntercepted = true;
            }
            if (registredMethods.contains("getInstance")) {
                getInstanceIntercepted = true;
            }
            if (registredMethods.contains("getServer$java_lang_String$java_lang_String")) {
                getServerIntercepted = true;
            }
        }
    }
    
    public ComponentInstance getComponentInstance() {
        // Returns null when the instance was built without an instance manager.
        return instanceManager;
    }
}
