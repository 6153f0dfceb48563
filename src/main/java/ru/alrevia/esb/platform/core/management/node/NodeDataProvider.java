/*
 * Version, HTTP and SSH ports, and UI flag of one node; the ports are strings.
 */
package ru.alrevia.esb.platform.core.management.node;

/**
 * The data one node offers about itself.
 */
public interface NodeDataProvider {

    String getAlreviaPlatformVersion();

    String getHttpPort();

    String getSshPort();

    boolean isUIEnabled();
}
