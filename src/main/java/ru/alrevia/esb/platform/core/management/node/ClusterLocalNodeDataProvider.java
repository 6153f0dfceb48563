/*
 * Adds the local node's cluster state to its own data: whether clustering is on, its cluster
 * address and id, and whether its consumer and producer are started.
 */
package ru.alrevia.esb.platform.core.management.node;

/**
 * The local node's data together with its data as a cluster member.
 */
public interface ClusterLocalNodeDataProvider extends NodeDataProvider {

    boolean isClusterEnabled();

    String getClusterIP();

    String getClusterPort();

    String getNodeId();

    boolean isConsumerStarted();

    boolean isProducerStarted();
}
