/*
 * Getters for one other node's data, seen over JMX as attributes named without get or is, such as
 * HttpPort and UIEnabled.
 */
package ru.alrevia.esb.platform.core.management.node;

/**
 * JMX interface of a remote cluster node.
 */
public interface ClusterNodeMBean {

    String getAlreviaPlatformVersion();

    String getHttpPort();

    String getSshPort();

    boolean isUIEnabled();

    boolean isClusterEnabled();

    String getClusterIP();

    String getClusterPort();

    String getNodeId();

    boolean isConsumerStarted();

    boolean isProducerStarted();
}
