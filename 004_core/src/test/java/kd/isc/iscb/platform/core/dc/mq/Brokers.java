package kd.isc.iscb.platform.core.dc.mq;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.qpid.server.SystemLauncher;
import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.broker.BrokerStartup;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.namesrv.NamesrvStartup;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

/** Brokers from Maven Central started in this JVM on 127.0.0.1; each puts its stop in stop[0]. */
final class Brokers {

    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static String kafka(AutoCloseable[] stop) throws Exception {
        int port = freePort();
        int controller = freePort();
        String dir = Files.createTempDirectory("kafka").toString();
        Map<String, Object> p = new HashMap<>();
        p.put("process.roles", "broker,controller");
        p.put("node.id", "1");
        p.put("controller.quorum.voters", "1@127.0.0.1:" + controller);
        p.put("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controller);
        p.put("controller.listener.names", "CONTROLLER");
        p.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        p.put("log.dirs", dir);
        p.put("offsets.topic.replication.factor", "1");
        p.put("group.initial.rebalance.delay.ms", "0");
        new Formatter().setPrintStream(System.out).setClusterId(Uuid.randomUuid().toString()).setNodeId(1)
                .setControllerListenerName("CONTROLLER").setMetadataLogDirectory(dir)
                .setDirectories(Collections.singleton(dir)).setReleaseVersion(MetadataVersion.LATEST_PRODUCTION).run();
        KafkaRaftServer server = new KafkaRaftServer(new KafkaConfig(p), Time.SYSTEM);
        server.startup();
        stop[0] = () -> {
            server.shutdown();
            server.awaitShutdown();
        };
        return "127.0.0.1:" + port;
    }

    static int amqp(AutoCloseable[] stop) throws Exception {
        int port = freePort();
        Path dir = Files.createTempDirectory("qpid");
        File config = dir.resolve("config.json").toFile();
        Files.write(config.toPath(), ("{'name':'b','modelVersion':'9.1','authenticationproviders':[{'name':'p','type':'Plain',"
                + "'secureOnlyMechanisms':[],'users':[{'name':'guest','type':'managed','password':'guest'}]}],"
                + "'ports':[{'name':'AMQP','port':" + port + ",'bindingAddress':'127.0.0.1','authenticationProvider':'p',"
                + "'virtualhostaliases':[{'name':'n','type':'nameAlias'}]}],"
                + "'virtualhostnodes':[{'name':'default','type':'Memory','defaultVirtualHostNode':'true',"
                + "'virtualHostInitialConfiguration':'{\\'type\\':\\'Memory\\'}'}]}").replace('\'', '"').getBytes());
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("type", "Memory");
        attributes.put("initialConfigurationLocation", config.toURI().toURL().toString());
        attributes.put("startupLoggedToSystemOut", false);
        attributes.put("context", Collections.singletonMap("qpid.work_dir", dir.toString()));
        SystemLauncher launcher = new SystemLauncher();
        launcher.startup(attributes);
        stop[0] = launcher::shutdown;
        return port;
    }

    static String rocketMq(AutoCloseable[] stop) throws Exception {
        Path dir = Files.createTempDirectory("rocketmq");
        int ns = freePort();
        System.setProperty("rocketmq.home.dir", dir.toString());
        Files.write(dir.resolve("ns"), ("listenPort=" + ns + "\nkvConfigPath=" + dir + "/kv").getBytes());
        Files.write(dir.resolve("broker"), ("listenPort=" + freePort() + "\nhaListenPort=" + freePort() + "\nnamesrvAddr=127.0.0.1:"
                + ns + "\nbrokerIP1=127.0.0.1\nstorePathRootDir=" + dir + "\nmappedFileSizeCommitLog=16777216").getBytes());
        NamesrvController namesrv = NamesrvStartup.main0(new String[] { "-c", dir + "/ns" });
        BrokerController broker = BrokerStartup.start(BrokerStartup.createBrokerController(new String[] { "-c", dir + "/broker" }));
        stop[0] = () -> {
            broker.shutdown();
            namesrv.shutdown();
        };
        return "127.0.0.1:" + ns;
    }
}
