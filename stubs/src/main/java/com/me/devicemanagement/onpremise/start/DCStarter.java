// Stand-in for the host framework's starter: lays out server.home, boots the database, peers, the product's services, Jetty and the tasks.
package com.me.devicemanagement.onpremise.start;

import com.adventnet.persistence.PersistenceInitializer;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.task.GlobalTaskHandler;
import com.me.devicemanagement.onpremise.start.host.ChangePasswordResource;
import com.me.devicemanagement.onpremise.start.host.HostLoginFilter;
import com.me.devicemanagement.onpremise.start.host.ServerCertificateResource;
import com.me.devicemanagement.onpremise.start.peers.DCPeer;
import com.me.devicemanagement.onpremise.start.routes.AdsServlet;
import com.me.devicemanagement.onpremise.start.routes.HostRoutes;
import com.me.devicemanagement.onpremise.start.routes.SsoLoginServlet;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.devicemanagement.onpremise.start.peers.OpManagerPeer;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.rmm.license.task.ManagedEndpointsLicenseTask;
import com.me.rmm.server.common.RMMUpdatesCheckerTask;
import com.me.rmm.util.RMMService;
import com.me.rmm.util.RMMStartService;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

public class DCStarter {

    private static final Logger LOGGER = Logger.getLogger(DCStarter.class.getName());
    private static final Map<String, String> API_PATHS = Map.of("RMMAPI", "/emsapi/*", "DCAPI", "/dcapi/*");
    private static AbstractServiceImpl[] services;
    private static Server server;
    private static ScheduledExecutorService scheduler;

    /** The start-up splash window of the host; this stand-in runs without one. */
    public interface StartupStatusNotifier {
        boolean isStatusNotifierRunning();
        void removeStatusNotifier(String pageUrl);
    }

    public static StartupStatusNotifier getStartupStatusNotifier() {
        return null;
    }

    /** Args (optional): server home (default target/server-home), HTTP port (stored as http.port in its conf/rmm-server.conf). */
    public static void main(String[] args) throws Exception {
        File repo = new File(System.getProperty("user.dir"));
        File home = new File(args.length > 0 ? args[0] : System.getProperty("server.home", new File(repo, "target/server-home").getPath()));
        if (!home.exists()) {
            copy(new File(repo, "server").toPath(), home.toPath());
        }
        System.setProperty("server.home", home.getCanonicalPath());
        File confFile = new File(home, "conf/rmm-server.conf");
        Properties conf = new Properties();
        try (Reader reader = new FileReader(confFile)) {
            conf.load(reader);
        }
        if (args.length > 1) {
            conf.setProperty("http.port", args[1]);
            try (Writer writer = new FileWriter(confFile)) {
                conf.store(writer, null);
            }
        }
        conf = WebServerUtil.getWebServerSettings();
        int port = Integer.parseInt(conf.getProperty("http.port"));

        PersistenceInitializer.initialize();
        OpManagerPeer.layOutMonitoringConf(System.getProperty("server.home"));
        DCPeer.start();
        OpManagerPeer.start();

        services = new AbstractServiceImpl[]{new RMMService(), new RMMStartService()};
        for (AbstractServiceImpl service : services) {
            service.synchronousCreate(null);
        }
        for (AbstractServiceImpl service : services) {
            service.synchronousStart();
        }

        WebAppContext web = new WebAppContext(new File(repo, "src/main/webapp").getPath(), "/");
        web.setParentLoaderPriority(true);
        FilterHolder login = new FilterHolder(HostLoginFilter.class);
        web.addEventListener(new HostLoginFilter());
        for (String path : new String[]{"/emsapi/*", "/dcapi/*", "/rmmMainLayout/*", "/rmmOneMainLayout/*"}) {
            web.addFilter(login, path, EnumSet.of(DispatcherType.REQUEST));
        }
        web.addServlet(AdsServlet.class, "/ads/*");
        web.addServlet(SsoLoginServlet.class, "/sso/login");
        JerseyControllerLoader.getInstance().getProviders().forEach(provider -> {
            ResourceConfig app = new ResourceConfig(JerseyControllerLoader.getInstance().getControllerClasses(provider))
                    .register(MultiPartFeature.class).register(JacksonFeature.class);
            if ("RMMAPI".equals(String.valueOf(provider))) {
                app.register(ChangePasswordResource.class).register(ServerCertificateResource.class).register(HostRoutes.class);
            }
            ServletHolder holder = new ServletHolder(new ServletContainer(app));
            holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
            web.addServlet(holder, API_PATHS.get(String.valueOf(provider)));
        });
        server = new Server(port);
        server.setHandler(web);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(DCStarter::stop));

        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "host-scheduler");
            thread.setDaemon(true);
            return thread;
        });
        schedule(conf, "global.task.interval", () -> GlobalTaskHandler.getInstance().executeGlobalTasks());
        schedule(conf, "license.task.interval", () -> new ManagedEndpointsLicenseTask().executeTask(new Properties()));
        schedule(conf, "updates.task.interval", () -> new RMMUpdatesCheckerTask().executeTask(new Properties()));
        LOGGER.info("Server started on port " + port + " with server.home " + System.getProperty("server.home"));
    }

    /** What the host does at shutdown: the services' stop, then the web server. */
    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        scheduler.shutdownNow();
        for (AbstractServiceImpl service : services) {
            try {
                service.synchronousStop();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Service stop failed", e);
            }
        }
        try {
            server.stop();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Web server stop failed", e);
        }
        server = null;
    }

    private static void schedule(Properties conf, String key, Runnable task) {
        long seconds = Long.parseLong(conf.getProperty(key));
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                task.run();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Task " + key + " failed", e);
            }
        }, seconds, seconds, TimeUnit.SECONDS);
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
    }
}
