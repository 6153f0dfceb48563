/*
 * Its one method returns the local node's data, so a lambda can implement it.
 */
package ru.alrevia.esb.platform.core.management.node;

/**
 * The local node's management service, provided by another part of the platform.
 */
public interface LocalNodeMBean {

    NodeDataProvider getDataProvider();
}
