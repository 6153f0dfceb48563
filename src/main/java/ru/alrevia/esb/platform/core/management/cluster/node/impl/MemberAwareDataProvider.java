/*
 * Answers node-data queries for any Hazelcast member. The version, ports and UI flag are read from
 * the attributes the member published. The cluster IP and port are read from the member's address.
 * The consumer and producer state come from sending a Cellar switch command to the matching node
 * through the shared ServiceHelper and reading that node's status from the reply.
 */
package ru.alrevia.esb.platform.core.management.cluster.node.impl;

import com.hazelcast.core.Member;

import java.util.Collections;
import java.util.Map;

import org.apache.karaf.cellar.core.Node;
import org.apache.karaf.cellar.core.control.ConsumerSwitchCommand;
import org.apache.karaf.cellar.core.control.ConsumerSwitchResult;
import org.apache.karaf.cellar.core.control.ProducerSwitchCommand;
import org.apache.karaf.cellar.core.control.ProducerSwitchResult;

import ru.alrevia.esb.platform.core.management.cluster.node.Attributes;
import ru.alrevia.esb.platform.core.management.cluster.node.ClusterUtils;
import ru.alrevia.esb.platform.core.management.node.NodeDataProvider;

/**
 * Reads the data a member published under Attributes. For attributes the member has not set, the
 * string getters return null and isUIEnabled false.
 */
public class MemberAwareDataProvider implements NodeDataProvider {

    protected Member member;
    protected ServiceHelper serviceHelper;

    public MemberAwareDataProvider(Member member, ServiceHelper serviceHelper) {
        this.member = member;
        this.serviceHelper = serviceHelper;
    }

    @Override
    public String getAlreviaPlatformVersion() {
        return member.getStringAttribute(Attributes.ALREVIA_PLATFORM_VERSION);
    }

    @Override
    public String getHttpPort() {
        return member.getStringAttribute(Attributes.HTTP_PORT);
    }

    @Override
    public String getSshPort() {
        return member.getStringAttribute(Attributes.SSH_PORT);
    }

    @Override
    public boolean isUIEnabled() {
        return Boolean.TRUE.equals(member.getBooleanAttribute(Attributes.UI_ENABLED));
    }

    public boolean isClusterEnabled() {
        // Fixed at true: any instance wraps a cluster member.
        return true;
    }

    public String getClusterIP() {
        return member.getAddress().getHost();
    }

    public String getClusterPort() {
        // Turns the int port into a string, e.g. 5701 becomes "5701".
        return "" + member.getAddress().getPort();
    }

    public String getNodeId() {
        // Built the same way as the CELLAR_NODE_ID attribute that Activator sets, and used to find
        // the matching Cellar node.
        return ClusterUtils.getCellarNodeId(member);
    }

    public boolean isConsumerStarted() {
        try {
            Node node = serviceHelper.clusterManager.findNodeById(getNodeId());

            ConsumerSwitchCommand command = new ConsumerSwitchCommand(serviceHelper.clusterManager.generateId());
            command.setDestination(Collections.singleton(node));
            // The reply is awaited up to this timeout. No answer means a null or empty result,
            // which yields false.
            command.setTimeout(1000);

            Map<Node, ConsumerSwitchResult> result = serviceHelper.executionContext.execute(command);
            if (result == null) {
                return false;
            }

            // The reply is matched on node id rather than on the Node key itself.
            for (Node n : result.keySet()) {
                if (n.getId().equals(node.getId())) {
                    return result.get(n).getStatus();
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isProducerStarted() {
        try {
            // Same flow as isConsumerStarted, using a ProducerSwitchCommand.
            Node node = serviceHelper.clusterManager.findNodeById(getNodeId());

            ProducerSwitchCommand command = new ProducerSwitchCommand(serviceHelper.clusterManager.generateId());
            command.setDestination(Collections.singleton(node));
            command.setTimeout(1000);

            Map<Node, ProducerSwitchResult> result = serviceHelper.executionContext.execute(command);
            if (result == null) {
                return false;
            }

            for (Node n : result.keySet()) {
                if (n.getId().equals(node.getId())) {
                    return result.get(n).getStatus();
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
