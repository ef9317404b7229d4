/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.cache.CacheManager;
import com.atlassian.config.lifecycle.LifecycleContext;
import com.atlassian.config.lifecycle.LifecycleItem;
import com.atlassian.confluence.event.events.plugin.PluginEnableEvent;
import com.atlassian.confluence.server.ApplicationState;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.seraph.config.SecurityConfig;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.opensymphony.webwork.dispatcher.ServletDispatcher;
import com.opensymphony.xwork2.config.ConfigurationManager;
import com.opensymphony.xwork2.config.ConfigurationProvider;
import com.opensymphony.xwork2.config.providers.XmlDocConfigurationProvider;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;
import net.java.ao.RawEntity;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletHolder;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;
import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.codehaus.jackson.jaxrs.JsonMappingExceptionMapper;
import org.codehaus.jackson.jaxrs.JsonParseExceptionMapper;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The stand-in Confluence: loads the seed data, creates the host's services, serves HTTP on
 * 127.0.0.1 with Struts and basic auth, then installs the plug-in as Confluence does: its
 * components made from their @Component, @Inject and @ComponentImport as the Spring scanner
 * would, its Active Objects tables and upgrade tasks, its SAL upgrade tasks, the plug-in-enabled
 * event, its lifecycle modules and its servlet filters, whose start runs the plug-in's own path
 * to final init, and its exported migration listeners. A host service may be replaced before the
 * start (a test puts a licence in so).
 */
public class ConfluenceHost implements AutoCloseable {
    /** The port setting (a system property); 0 takes a free port. */
    public static final String PORT_SETTING = "confluence.port";
    public static final String BUILD_NUMBER_SETTING = "confluence.buildNumber";
    /** The Confluence version setting; below 8.0 the host also runs XWork 1 (HostXworkConfiguration). */
    public static final String VERSION_SETTING = "confluence.version";

    private static final Logger log = LoggerFactory.getLogger(ConfluenceHost.class);
    /** Confluence's own plug-in that holds the attachment links. */
    private static final String ATTACHMENTS_PLUGIN = "confluence.sections.attachments";
    private static final String[] ATTACHMENT_LINKS = {"edit", "remove", "remove-version"};

    private final Map<String, Object> services = new LinkedHashMap<>();
    private final Map<Class<?>, Object> replacements;
    private final PluginDescriptor descriptor;
    private final MemoryPluginAccessor pluginAccessor = new MemoryPluginAccessor();
    private final HostScheduler scheduler = new HostScheduler();
    private final SimpleEventPublisher eventPublisher = new SimpleEventPublisher();
    private final PluginFilters pluginFilters = new PluginFilters();
    private final PluginRestServlet pluginRest = new PluginRestServlet();
    private final PluginServlets pluginServlets = new PluginServlets();
    private final WebResourceDataServlet webResourceData = new WebResourceDataServlet();
    private final HostWebItems webItems = new HostWebItems();
    private ConfigurationProvider strutsPackages;
    private final List<LifecycleItem> lifecycleItems = new ArrayList<>();
    private GenericApplicationContext hostContext;
    private AnnotationConfigApplicationContext pluginContext;
    private Server server;
    /** True when the host reports a Confluence before 8.0, which runs its actions with XWork 1. */
    private boolean xwork;
    private ServletContext servletContext;

    public ConfluenceHost() throws Exception {
        this(Collections.emptyMap());
    }

    /** @param replacements host services to use instead of the host's own, by the type they serve */
    public ConfluenceHost(Map<Class<?>, Object> replacements) throws Exception {
        this.replacements = replacements;
        try (InputStream xml = getClass().getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = new PluginDescriptor(xml);
        }
        pluginAccessor.install(new ClassPathPlugin(descriptor.getKey(), "1.0", getClass().getClassLoader()));
        pluginAccessor.install(new SeedPlugin(ATTACHMENTS_PLUGIN, "1.0"));
        pluginAccessor.enable(ATTACHMENTS_PLUGIN);
        for (String link : ATTACHMENT_LINKS) {
            pluginAccessor.addModule(ATTACHMENTS_PLUGIN + ":" + link,
                    new WebItemModuleDescriptor(link + "-attachment-link"));
        }
    }

    public static void main(String[] args) throws Exception {
        ConfluenceHost host = new ConfluenceHost();
        host.start(Integer.getInteger(PORT_SETTING, 8090));
        Runtime.getRuntime().addShutdownHook(new Thread(host::close));
        log.info("Confluence is up at http://127.0.0.1:{}/ (stop with Ctrl+C)", host.getPort());
        host.server.join();
    }

    public void start(int port) throws Exception {
        createHostServices();
        startServer(port);
        installPlugin();
    }

    private void createHostServices() throws Exception {
        SeedUserAccessor users = new SeedUserAccessor();
        SeedPermissionManager permissions = new SeedPermissionManager();
        MemorySpaceManager spaces = new MemorySpaceManager();
        MemoryPageManager pages = new MemoryPageManager();
        MemoryAttachmentManager attachments = new MemoryAttachmentManager();
        SeedData.load("confluence-seed.properties", users, permissions, spaces, pages, attachments, pluginAccessor);
        PropertiesI18nResolver i18n = new PropertiesI18nResolver(descriptor.getI18nResource());
        MemoryApplicationStatusService status = new MemoryApplicationStatusService();

        service("userAccessor", users);
        service("crowdService", new SeedCrowdService(users));
        service("darkFeaturesManager", new MemoryDarkFeaturesManager());
        // The default theme: every space's pages show the sidebar.
        service("themeManager", (ThemeManager) spaceKey -> () -> true);
        service("accessModeService", new SettableAccessModeService(false));
        service("securityConfig", (SecurityConfig) () -> (request, response, name, password) ->
                users.getUserByName(name) != null && users.getUserByName(name).hasPassword(password));
        service("permissionManager", permissions);
        service("spaceManager", spaces);
        service("pageManager", pages);
        service("attachmentManager", attachments);
        service("contentEntityManager", new PageContentEntityManager(pages));
        service("contentService", new MemoryContentService(pages, attachments));
        service("i18nResolver", i18n);
        ResolverI18NBeanFactory i18nBeans = new ResolverI18NBeanFactory(i18n);
        service("i18NBeanFactory", i18nBeans);
        // The text of the user's locale, which is the host's one locale.
        service("i18NBean", i18nBeans.getI18NBean(java.util.Locale.UK));
        service("settingsManager", new MemorySettingsManager());
        service("languageManager", new MemoryLanguageManager(java.util.Locale.UK));
        service("localeManager", new HostUserSettings());
        service("bootstrapManager", new FixedBootstrapManager(""));
        service("taskManager", new LoggingMailQueue());
        String version = System.getProperty(VERSION_SETTING, "8.5.4");
        service("applicationProperties", new HostApplicationProperties(version,
                System.getProperty(BUILD_NUMBER_SETTING, "9012")));
        service("applicationStatusService", status);
        service("eventPublisher", eventPublisher);
        service("pluginAccessor", pluginAccessor);
        service("schedulerService", scheduler);
        service("pluginLicenseManager", new UnlicensedPluginLicenseManager());
        service("pluginLicenseEventRegistry", new SimplePluginLicenseEventRegistry());
        service("pluginSettingsFactory", new MemoryPluginSettingsFactory());
        service("webInterfaceManager", new CountingWebInterfaceManager());
        service("activeObjects", new HsqlActiveObjects());
        service("cacheManager", new CacheManager());
        service("transactionTemplate", new DirectTransactionTemplate());
        service("clusterLockService", new SingleNodeClusterLockService());
        service("clusterManager", new SingleNodeClusterManager());
        service("bandanaManager", new MemoryBandanaManager());
        service("xsrfTokenGenerator", new SessionXsrfTokenGenerator());
        service("servletContextFactory", new SettableServletContextFactory());
        service("dynamicModuleDescriptorFactory", new XmlDynamicModuleDescriptorFactory());
        service("webItems", webItems);
        MemoryAppCloudMigrationGateway migrationGateway = new MemoryAppCloudMigrationGateway(users, attachments);
        service("appCloudMigrationGateway", migrationGateway);
        service("appMigrationRunner", new AppMigrationRunner(migrationGateway, spaces));

        hostContext = new GenericApplicationContext();
        services.forEach((name, service) -> {
            ContainerManager.registerComponent(name, service);
            hostContext.registerBean(name, (Class<Object>) service.getClass(), () -> service);
        });
        hostContext.refresh();
        HostObjectFactory.setBeanFactory(hostContext.getAutowireCapableBeanFactory());
        xwork = HostXworkConfiguration.configure(version);
    }

    /** The host's own service, or the replacement given for one of the types it serves. */
    private void service(String name, Object own) {
        Object chosen = own;
        for (Map.Entry<Class<?>, Object> replacement : replacements.entrySet()) {
            if (replacement.getKey().isInstance(own)) {
                chosen = replacement.getValue();
            }
        }
        services.put(name, chosen);
    }

    private void startServer(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        context.addFilter(new FilterHolder(new BasicAuthFilter((SeedUserAccessor) services.get("userAccessor"))),
                "/*", request);
        context.addFilter(new FilterHolder(pluginFilters), "/*", request);
        if (xwork) {
            context.addFilter(new FilterHolder(new HostXworkFilter()), "/*", request);
            context.getServletHandler().addServlet(new ServletHolder(HostXworkFilter.DISPATCHER, new ServletDispatcher()));
        }
        context.addFilter(new FilterHolder(new HostStrutsFilter()), "/*", request);
        if (descriptor.getRestPath() != null) {
            ServletHolder rest = new ServletHolder(pluginRest);
            rest.setInitOrder(0);
            context.addServlet(rest, descriptor.getRestPath() + "/*");
        }
        context.addServlet(new ServletHolder(new ContentDeleteServlet(
                (MemoryAttachmentManager) services.get("attachmentManager"),
                (SeedPermissionManager) services.get("permissionManager"))), "/rest/api/content/*");
        context.addServlet(new ServletHolder(new WebDavServlet((MemoryPageManager) services.get("pageManager"),
                (MemoryAttachmentManager) services.get("attachmentManager"))), "/plugins/servlet/confluence/*");
        context.addServlet(new ServletHolder(new AttachmentDataServlet(
                (MemoryAttachmentManager) services.get("attachmentManager"))), "/rest/token-auth/api/content/*");
        context.addServlet(new ServletHolder(webResourceData), "/plugins/webresource-data/*");
        context.addServlet(new ServletHolder(new WebItemsServlet(webItems,
                (MemoryAttachmentManager) services.get("attachmentManager"))), "/plugins/webitems");
        ServletHolder servlets = new ServletHolder(pluginServlets);
        servlets.setInitOrder(0);
        context.addServlet(servlets, "/plugins/servlet/*");
        context.addServlet(DefaultServlet.class, "/");
        server.setHandler(context);
        server.start();
        servletContext = context.getServletContext();
        ((com.atlassian.confluence.setup.settings.SettingsManager) services.get("settingsManager")).getGlobalSettings()
                .setBaseUrl("http://127.0.0.1:" + getPort());
        ((SettableServletContextFactory) services.get("servletContextFactory")).setServletContext(servletContext);
        ((MemoryApplicationStatusService) services.get("applicationStatusService")).setState(ApplicationState.RUNNING);
    }

    @SuppressWarnings("unchecked")
    private void installPlugin() throws Exception {
        HsqlActiveObjects ao = (HsqlActiveObjects) services.get("activeObjects");
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (String entity : descriptor.getEntityClasses()) {
            entities.add((Class<? extends RawEntity<?>>) Class.forName(entity));
        }
        ao.migrate(entities.toArray(new Class[0]));

        pluginContext = new AnnotationConfigApplicationContext();
        pluginContext.setParent(hostContext);
        pluginContext.scan("com.normevio", "com.obrono");
        pluginContext.refresh();
        log.info("Created the plug-in's components: {}", String.join(", ", pluginContext.getBeanDefinitionNames()));
        HostObjectFactory.setBeanFactory(pluginContext.getAutowireCapableBeanFactory());
        addStrutsPackages();

        runPluginUpgradeTasks();
        runAoUpgradeTasks(ao);

        pluginAccessor.enable(descriptor.getKey());
        eventPublisher.publish(new PluginEnableEvent(this, descriptor.getKey()));
        for (String item : descriptor.getLifecycleClasses()) {
            LifecycleItem lifecycleItem = (LifecycleItem) create(item);
            lifecycleItem.startup(new LifecycleContext());
            lifecycleItems.add(lifecycleItem);
        }
        VelocityUtils.getVelocityEngine();
        if (descriptor.getRestPath() != null) {
            pluginRest.install(restResources());
        }
        for (PluginDescriptor.WebItemModule item : descriptor.getWebItems()) {
            List<com.atlassian.plugin.web.Condition> conditions = new ArrayList<>();
            for (String condition : item.conditionClasses) {
                conditions.add((com.atlassian.plugin.web.Condition) create(condition));
            }
            webItems.add(item.key, item.section, item.link,
                    item.labelKey.isEmpty() ? "" : i18n().getText(item.labelKey), conditions);
        }
        for (Map.Entry<String, String> data : descriptor.getWebResourceData().entrySet()) {
            webResourceData.add(data.getKey(), (WebResourceDataProvider) create(data.getValue()));
        }
        for (Map.Entry<String, String> servlet : descriptor.getServlets().entrySet()) {
            pluginServlets.add(servlet.getKey(), (javax.servlet.http.HttpServlet) create(servlet.getValue()));
        }
        for (PluginDescriptor.FilterModule module : descriptor.getFilters()) {
            pluginFilters.add((Filter) create(module.className), module.urlPatterns, filterConfig(module.key));
        }
        descriptor.getJobIntervals().forEach((job, interval) ->
                scheduler.registerJobRunner(job, pluginContext.getBean(job, JobRunner.class), interval));
        ((AppMigrationRunner) services.get("appMigrationRunner")).addListeners(
                pluginContext.getBeansOfType(DiscoverableListener.class).values());
    }

    /** The struts modules' packages join the running Struts configuration, as Confluence loads them. */
    private void addStrutsPackages() throws Exception {
        if (descriptor.getStrutsPackages().isEmpty()) {
            return;
        }
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element struts = document.createElement("struts");
        document.appendChild(struts);
        descriptor.getStrutsPackages().forEach(p -> struts.appendChild(document.importNode(p, true)));
        ConfigurationManager configurationManager = strutsConfigurationManager();
        strutsPackages = new XmlDocConfigurationProvider(document) {
        };
        configurationManager.getConfiguration().getContainer().inject(strutsPackages);
        configurationManager.addContainerProvider(strutsPackages);
        configurationManager.getConfiguration().rebuildRuntimeConfiguration();
    }

    private static ConfigurationManager strutsConfigurationManager() {
        return (ConfigurationManager) ContainerManager.getComponent("strutsConfigurationManager", ConfigurationManager.class);
    }

    private PropertiesI18nResolver i18n() {
        return (PropertiesI18nResolver) services.get("i18nResolver");
    }

    /**
     * The REST module: its resources and providers, found in its packages and created with their
     * own constructors' collaborators; JSON read and written as the transports' annotations say.
     */
    private ResourceConfig restResources() throws ClassNotFoundException {
        ResourceConfig config = new ResourceConfig();
        config.register(new JacksonJaxbJsonProvider());
        // A body that is no JSON of the resource's type is a bad request, as Confluence answers it.
        config.register(JsonParseExceptionMapper.class);
        config.register(JsonMappingExceptionMapper.class);
        // An error status without an entity goes out as it is, with no error page.
        config.property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (String restPackage : descriptor.getRestPackages()) {
            for (BeanDefinition found : scanner.findCandidateComponents(restPackage)) {
                config.register(create(found.getBeanClassName()));
            }
        }
        return config;
    }

    private Object create(String className) throws ClassNotFoundException {
        return create(Class.forName(className));
    }

    /**
     * A class of the plug-in made as the host makes the descriptor's modules, such as a web item's
     * condition: its constructor's collaborators are the plug-in's and the host's components.
     */
    public <T> T create(Class<T> type) {
        return pluginContext.getAutowireCapableBeanFactory().createBean(type);
    }

    /** Runs the AO upgrade tasks newer than the stored model version, oldest first. */
    private void runAoUpgradeTasks(HsqlActiveObjects ao) throws Exception {
        PluginSettings settings = ((MemoryPluginSettingsFactory) services.get("pluginSettingsFactory")).createGlobalSettings();
        String key = "AO_MODEL_VERSION:" + descriptor.getKey();
        ModelVersion current = ModelVersion.valueOf(settings.get(key) == null ? "0" : (String) settings.get(key));
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        for (String task : descriptor.getAoUpgradeTaskClasses()) {
            tasks.add((ActiveObjectsUpgradeTask) create(task));
        }
        tasks.sort((a, b) -> a.getModelVersion().isOlderThan(b.getModelVersion()) ? -1
                : a.getModelVersion().isSame(b.getModelVersion()) ? 0 : 1);
        for (ActiveObjectsUpgradeTask task : tasks) {
            if (current.isOlderThan(task.getModelVersion())) {
                task.upgrade(current, ao);
                current = task.getModelVersion();
                settings.put(key, current.toString());
            }
        }
    }

    /** Runs the plug-in's SAL upgrade tasks newer than the stored build, lowest first. */
    private void runPluginUpgradeTasks() {
        PluginSettings settings = ((MemoryPluginSettingsFactory) services.get("pluginSettingsFactory")).createGlobalSettings();
        String key = descriptor.getKey() + ":build";
        int done = settings.get(key) == null ? 0 : Integer.parseInt((String) settings.get(key));
        List<PluginUpgradeTask> tasks = new ArrayList<>(pluginContext.getBeansOfType(PluginUpgradeTask.class).values());
        tasks.sort(Comparator.comparingInt(PluginUpgradeTask::getBuildNumber));
        for (PluginUpgradeTask task : tasks) {
            if (task.getPluginKey().equals(descriptor.getKey()) && task.getBuildNumber() > done) {
                log.info("Upgrade task {}: {}", task.getBuildNumber(), task.getShortDescription());
                task.doUpgrade();
                done = task.getBuildNumber();
                settings.put(key, Integer.toString(done));
            }
        }
    }

    private FilterConfig filterConfig(String name) {
        return new FilterConfig() {
            @Override
            public String getFilterName() {
                return name;
            }

            @Override
            public ServletContext getServletContext() {
                return servletContext;
            }

            @Override
            public String getInitParameter(String parameter) {
                return null;
            }

            @Override
            public java.util.Enumeration<String> getInitParameterNames() {
                return Collections.emptyEnumeration();
            }
        };
    }

    /** Disables the plug-in as Confluence does: the disabling event, then its modules go. */
    public void disablePlugin() {
        eventPublisher.publish(new PluginDisablingEvent(pluginAccessor.getPlugin(descriptor.getKey())));
        pluginAccessor.disable(descriptor.getKey());
        pluginFilters.removeAll();
        pluginRest.uninstall();
        pluginServlets.removeAll();
        webResourceData.removeAll();
        webItems.removeAll();
        scheduler.unregisterAll();
        if (strutsPackages != null) {
            strutsConfigurationManager().removeContainerProvider(strutsPackages);
            strutsConfigurationManager().reload();
            strutsPackages = null;
        }
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** A host service or a component of the plug-in, by type. */
    public <T> T getComponent(Class<T> type) {
        return pluginContext.getBean(type);
    }

    @Override
    public void close() {
        try {
            scheduler.shutdown();
            for (LifecycleItem item : lifecycleItems) {
                item.shutdown(new LifecycleContext());
            }
            if (pluginContext != null) {
                pluginContext.close();
            }
            if (server != null) {
                server.stop();
            }
            if (hostContext != null) {
                hostContext.close();
            }
        } catch (Exception e) {
            log.error("Error stopping Confluence", e);
        }
    }
}
