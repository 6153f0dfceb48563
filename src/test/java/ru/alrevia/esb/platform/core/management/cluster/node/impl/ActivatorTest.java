/*
 * Tests the cluster-node Activator end to end. Each node gets its own Felix framework and a real
 * Hazelcast member on loopback. Two nodes in group "cluster" on ports 5801 and 5802 start once for
 * the whole class, and tests that need more start extra members on 5803 or in a group of their
 * own. Remote nodes show up on node1 as ClusterNodeMBean services found by their jmx.objectname
 * filter. Hazelcast events arrive asynchronously, so tests poll with await. Tests set the static
 * answer before asking for consumer or producer state.
 */
package ru.alrevia.esb.platform.core.management.cluster.node.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.apache.felix.framework.Felix;
import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.Node;
import org.apache.karaf.cellar.core.command.Command;
import org.apache.karaf.cellar.core.command.ExecutionContext;
import org.apache.karaf.cellar.core.command.Result;
import org.apache.karaf.cellar.core.control.ConsumerSwitchCommand;
import org.apache.karaf.cellar.core.control.ConsumerSwitchResult;
import org.apache.karaf.cellar.core.control.ProducerSwitchResult;
import org.apache.karaf.cellar.hazelcast.HazelcastClusterManager;
import org.apache.karaf.cellar.hazelcast.HazelcastNode;
import org.apache.karaf.features.FeaturesService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;

import ru.alrevia.esb.platform.core.management.node.ClusterLocalNodeDataProvider;
import ru.alrevia.esb.platform.core.management.node.ClusterNodeMBean;
import ru.alrevia.esb.platform.core.management.node.LocalNodeMBean;
import ru.alrevia.esb.platform.core.management.node.NodeDataProvider;

/**
 * Each node is an embedded OSGi framework running the real Activator over a real Hazelcast member on
 * 127.0.0.1, with Cellar's HazelcastClusterManager. Cellar's ExecutionContext answers
 * commands with {@link #answer}.
 */
public class ActivatorTest {

    /**
     * What the proxied ExecutionContext returns for a command; the proxy passes only the call's
     * first argument here.
     */
    interface Answer {
        Map<Node, ? extends Result> to(Command<?> command) throws Exception;
    }

    /**
     * Volatile so a value set on the test thread is seen by whichever thread calls the proxy. It
     * is null until a test sets it, and a Cellar call before that fails with a
     * NullPointerException inside the proxy.
     */
    static volatile Answer answer;

    static HazelcastInstance hazelcast1;
    static BundleContext node1;

    @BeforeClass
    public static void startTwoNodes() throws Exception {
        // Kept static so tests can change node1's own member attributes.
        hazelcast1 = member("cluster", 5801);
        node1 = node(hazelcast1, new Activator());
        registerLocalNode(node1, "1.1", "8181", "8101", true);
        await(() -> node1.getServiceReference(ClusterLocalNodeDataProvider.class));
        registerLocalNode(node(member("cluster", 5802), new Activator()), "1.2", "8182", "8102", false);
        await(() -> mbean(node1, "127.0.0.1-5802"));
    }

    @AfterClass
    public static void stop() {
        // Stops every Hazelcast member in this JVM, including any a failed test left running; the
        // Felix frameworks are left as they are.
        Hazelcast.shutdownAll();
    }

    @Test
    public void startsOnlyOnceAllRequiredServicesAreThere() throws Exception {
        // Group "alone" keeps this member out of the shared cluster even though its join list
        // names the other ports.
        HazelcastInstance alone = member("alone", 5809);
        BundleContext node = node(alone, new Activator());
        // A check that something is absent can only wait a fixed time; after a second without a
        // LocalNodeMBean, neither the provider nor the cellarNodeId attribute may exist.
        Thread.sleep(1000);
        assertNull(node.getServiceReference(ClusterLocalNodeDataProvider.class));
        assertNull(alone.getCluster().getLocalMember().getStringAttribute("cellarNodeId"));

        registerLocalNode(node, "1.9", "8189", "8109", true);
        await(() -> node.getServiceReference(ClusterLocalNodeDataProvider.class));
        alone.shutdown();
    }

    @Test
    public void restartOrStopLeavesNoStaleServicesOrListener() throws Exception {
        HazelcastInstance hazelcast = member("cluster", 5803);
        Activator activator = new Activator();
        BundleContext node = node(hazelcast, activator);
        ServiceRegistration<?> localNode = registerLocalNode(node, "1.3", "8183", "8103", false);
        ServiceReference<?> first = await(() -> node.getServiceReference(ClusterLocalNodeDataProvider.class));
        // The LocalNodeMBean goes and comes back: the Activator restarts.
        localNode.unregister();
        registerLocalNode(node, "1.3", "8183", "8103", false);
        // A different reference shows the provider was registered again rather than left over from
        // the first start.
        await(() -> node.getServiceReference(ClusterLocalNodeDataProvider.class) != null
                && !first.equals(node.getServiceReference(ClusterLocalNodeDataProvider.class)));
        Thread.sleep(1000);
        // One provider and two remote MBeans, for 5801 and 5802 (the local member 5803 gets none),
        // show that the restart left no duplicates.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(node.getServiceReferences(ClusterLocalNodeDataProvider.class, null).size(),
                node.getServiceReferences(ClusterNodeMBean.class, null).size()));

        activator.stop(node);
        // A value no other test sets, so the attribute really changes and Hazelcast sends an event
        // that a listener still attached after stop would act on.
        hazelcast1.getCluster().getLocalMember().setStringAttribute("note", "stopped");
        Thread.sleep(1000);
        assertEquals(Arrays.asList(0, 0), Arrays.asList(node.getServiceReferences(ClusterLocalNodeDataProvider.class, null).size(),
                node.getServiceReferences(ClusterNodeMBean.class, null).size()));
        hazelcast.shutdown();
        // Waiting for node1 to drop 5803 frees that port and address for
        // followsMembersAsTheyJoinChangeAndLeave.
        await(() -> mbean(node1, "127.0.0.1-5803") == null);
    }

    @Test
    public void publishesLocalNodeDataAsMemberAttributes() throws Exception {
        Member published = null;
        // The instance name "m5802" comes from member(); node 2's view of member 5801 shows what
        // node1 published.
        for (Member member : Hazelcast.getHazelcastInstanceByName("m5802").getCluster().getMembers()) {
            if (member.getAddress().getPort() == 5801) {
                published = member;
            }
        }
        assertEquals(Arrays.asList("127.0.0.1:5801", "1.1", "8181", "8101", true),
                Arrays.asList(published.getStringAttribute("cellarNodeId"), published.getStringAttribute("alreviaPlatformVersion"),
                        published.getStringAttribute("httpPort"), published.getStringAttribute("sshPort"), published.getBooleanAttribute("uiEnabled")));
    }

    @Test
    public void localNodeDataServiceAnswersLocalAndClusterData() throws Exception {
        // Replies to the command's own destination with status true for both consumer and producer
        // commands.
        answer = command -> reply(command, command.getDestination().iterator().next(), true);
        ClusterLocalNodeDataProvider local = node1.getService(node1.getServiceReference(ClusterLocalNodeDataProvider.class));
        // The first four values come from registerLocalNode in startTwoNodes, the address and id
        // from Hazelcast member 5801, and the last two trues from answer.
        assertEquals(Arrays.asList("1.1", "8181", "8101", true, true, "127.0.0.1", "5801", "127.0.0.1:5801", true, true),
                Arrays.asList(local.getAlreviaPlatformVersion(), local.getHttpPort(), local.getSshPort(), local.isUIEnabled(),
                        local.isClusterEnabled(), local.getClusterIP(), local.getClusterPort(), local.getNodeId(),
                        local.isConsumerStarted(), local.isProducerStarted()));
    }

    @Test
    public void remoteNodeMBeanAnswersOverJmx() throws Exception {
        answer = command -> reply(command, command.getDestination().iterator().next(), true);
        ServiceReference<ClusterNodeMBean> reference = mbean(node1, "127.0.0.1-5802");
        // A fresh MBeanServer, not the platform one, registers the service under its own
        // jmx.objectname and reads it back by attribute name, as a JMX client would.
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        ObjectName name = server.registerMBean(node1.getService(reference),
                new ObjectName((String) reference.getProperty("jmx.objectname"))).getObjectName();
        assertEquals(Arrays.asList("1.2", "8182", "8102", false, true, "127.0.0.1", "5802", "127.0.0.1:5802", true, true),
                Arrays.asList(server.getAttributes(name, new String[] {"AlreviaPlatformVersion", "HttpPort", "SshPort",
                        "UIEnabled", "ClusterEnabled", "ClusterIP", "ClusterPort", "NodeId", "ConsumerStarted", "ProducerStarted"})
                        .asList().stream().map(attribute -> attribute.getValue()).toArray()));
    }

    @Test
    public void followsMembersAsTheyJoinChangeAndLeave() throws Exception {
        HazelcastInstance joining = member("cluster", 5803);
        ServiceReference<ClusterNodeMBean> joined = await(() -> mbean(node1, "127.0.0.1-5803"));
        // It has published nothing: its strings are null.
        assertNull(node1.getService(joined).getAlreviaPlatformVersion());

        joining.getCluster().getLocalMember().setStringAttribute("httpPort", "8183");
        // A new reference for the same object name shows the MBean was registered again after the
        // attribute change.
        await(() -> !joined.equals(mbean(node1, "127.0.0.1-5803")));

        joining.shutdown();
        await(() -> mbean(node1, "127.0.0.1-5803") == null);
    }

    @Test
    public void eventsAboutTheLocalMemberChangeNothing() throws Exception {
        ServiceReference<ClusterNodeMBean> before = mbean(node1, "127.0.0.1-5802");
        // A new value: Hazelcast sends no event for an unchanged one.
        hazelcast1.getCluster().getLocalMember().setStringAttribute("note", "local");
        Thread.sleep(1000);
        // Exactly the same single reference shows the event about node1's own member neither added
        // nor re-registered any MBean.
        assertEquals(Arrays.asList(before), List.copyOf(node1.getServiceReferences(ClusterNodeMBean.class, null)));
    }

    @Test
    public void stateIsAskedOfThatNodeThroughCellar() throws Exception {
        // Cellar answers that only node 127.0.0.1:5802 has its consumer started.
        answer = command -> {
            Node node = command.getDestination().iterator().next();
            // Node 2 answers true only for ConsumerSwitchCommand, so its consumer reads started
            // and its producer does not.
            return reply(command, node, command instanceof ConsumerSwitchCommand && node.getId().equals("127.0.0.1:5802"));
        };
        ClusterNodeMBean remote = node1.getService(mbean(node1, "127.0.0.1-5802"));
        assertEquals(Arrays.asList(true, false), Arrays.asList(remote.isConsumerStarted(), remote.isProducerStarted()));
    }

    @Test
    public void stateIsFalseOnNoReplyNullResultOrError() throws Exception {
        ClusterNodeMBean remote = node1.getService(mbean(node1, "127.0.0.1-5802"));
        Node other = new HazelcastNode(hazelcast1.getCluster().getLocalMember());
        // Three failures: a reply keyed by node1's own member instead of the asked node, a null
        // map, and a thrown exception. Each must make both states false.
        for (Answer failing : Arrays.<Answer>asList(command -> reply(command, other, true), command -> null,
                command -> { throw new IllegalStateException(); })) {
            answer = failing;
            assertFalse(remote.isConsumerStarted());
            assertFalse(remote.isProducerStarted());
        }
    }

    /**
     * One-entry map for the given node. status is the value that the tests show read back as
     * started, for example true giving isConsumerStarted true.
     */
    static Map<Node, Result> reply(Command<?> command, Node node, boolean status) {
        return Map.of(node, command instanceof ConsumerSwitchCommand
                ? new ConsumerSwitchResult(command.getId(), true, status) : new ProducerSwitchResult(command.getId(), true, status));
    }

    static HazelcastInstance member(String group, int port) {
        // The instance name "m" plus the port lets tests find a member with
        // Hazelcast.getHazelcastInstanceByName.
        Config config = new Config("m" + port);
        config.getGroupConfig().setName(group);
        config.setProperty("hazelcast.phone.home.enabled", "false");
        config.setProperty("hazelcast.socket.bind.any", "false");
        config.setProperty("hazelcast.wait.seconds.before.join", "0");
        config.setProperty("hazelcast.logging.type", "none");
        NetworkConfig network = config.getNetworkConfig().setPort(port).setPortAutoIncrement(false);
        network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = network.getJoin();
        join.getMulticastConfig().setEnabled(false);
        // TCP join to the fixed list lets members of the same group find each other without
        // multicast.
        join.getTcpIpConfig().setEnabled(true).setMembers(Arrays.asList("127.0.0.1:5801", "127.0.0.1:5802", "127.0.0.1:5803"));
        return Hazelcast.newHazelcastInstance(config);
    }

    /** A framework holding what Karaf and Cellar hand in, less the LocalNodeMBean, with the Activator started. */
    static BundleContext node(HazelcastInstance hazelcast, Activator activator) throws Exception {
        // A temporary storage directory per call keeps each framework's bundle cache apart.
        Framework framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
        framework.start();
        BundleContext context = framework.getBundleContext();
        // ConfigurationAdmin and FeaturesService only need to be present as services; any call on
        // them throws, naming the method.
        InvocationHandler unused = (proxy, method, args) -> {
            throw new UnsupportedOperationException(method.getName());
        };
        context.registerService(ConfigurationAdmin.class, proxy(ConfigurationAdmin.class, unused), null);
        context.registerService(FeaturesService.class, proxy(FeaturesService.class, unused), null);
        context.registerService(HazelcastInstance.class, hazelcast, null);
        HazelcastClusterManager clusterManager = new HazelcastClusterManager();
        clusterManager.setInstance(hazelcast);
        context.registerService(ClusterManager.class, clusterManager, null);
        // Every method call on this proxy hands its first argument to answer and returns answer's
        // map.
        context.registerService(ExecutionContext.class, proxy(ExecutionContext.class,
                (proxy, method, args) -> answer.to((Command<?>) args[0])), null);
        // Started before any LocalNodeMBean is registered, so the Activator has to wait for that
        // service.
        activator.start(context);
        return context;
    }

    static ServiceRegistration<?> registerLocalNode(BundleContext context, String version, String httpPort, String sshPort, boolean uiEnabled) {
        NodeDataProvider provider = new NodeDataProvider() {
            public String getAlreviaPlatformVersion() {
                return version;
            }

            public String getHttpPort() {
                return httpPort;
            }

            public String getSshPort() {
                return sshPort;
            }

            public boolean isUIEnabled() {
                return uiEnabled;
            }
        };
        // The LocalNodeMBean is a lambda returning the fixed provider, so the node's data never
        // changes for that registration.
        return context.registerService(LocalNodeMBean.class, () -> provider, null);
    }

    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    static ServiceReference<ClusterNodeMBean> mbean(BundleContext context, String remoteNode) throws Exception {
        // The filter matches the object name ru.alrevia.esb:remoteNode=<key>, and null on no match
        // lets await keep polling.
        Collection<ServiceReference<ClusterNodeMBean>> references = context.getServiceReferences(ClusterNodeMBean.class,
                "(jmx.objectname=ru.alrevia.esb:remoteNode=" + remoteNode + ")");
        return references.isEmpty() ? null : references.iterator().next();
    }

    static <T> T await(Callable<T> probe) throws Exception {
        // Polls every 100 ms up to 300 times, about 30 seconds. A value counts as ready when it is
        // non-null and not Boolean.FALSE, so a probe may return either a reference or a boolean
        // condition, and the ready value is returned.
        for (int i = 0; i < 300; i++) {
            T value = probe.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
