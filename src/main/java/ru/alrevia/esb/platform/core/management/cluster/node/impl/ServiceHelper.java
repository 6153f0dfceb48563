/*
 * A mutable holder for the Cellar ClusterManager and ExecutionContext, filled by Activator and
 * shared by reference.
 */
package ru.alrevia.esb.platform.core.management.cluster.node.impl;

import org.apache.karaf.cellar.core.ClusterManager;
import org.apache.karaf.cellar.core.command.ExecutionContext;

public class ServiceHelper {
    public ClusterManager clusterManager;
    public ExecutionContext executionContext;
}
