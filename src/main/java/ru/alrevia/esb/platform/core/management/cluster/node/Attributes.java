/*
 * Attribute keys under which each Hazelcast member publishes its node data, so that other members
 * can read it.
 */
package ru.alrevia.esb.platform.core.management.cluster.node;

public interface Attributes {

    String CELLAR_NODE_ID = "cellarNodeId";

    String ALREVIA_PLATFORM_VERSION = "alreviaPlatformVersion";
    String HTTP_PORT = "httpPort";
    String SSH_PORT = "sshPort";
    String UI_ENABLED = "uiEnabled";
}
