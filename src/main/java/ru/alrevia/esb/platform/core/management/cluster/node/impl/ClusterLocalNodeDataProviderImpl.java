/*
 * Node data for the local node, registered as a service by Activator. The version, ports and UI
 * flag come straight from the local NodeDataProvider, not from the member attributes. The cluster
 * IP and port, node id and consumer and producer state are inherited from MemberAwareDataProvider
 * and read from the local Hazelcast member.
 */
package ru.alrevia.esb.platform.core.management.cluster.node.impl;

import com.hazelcast.core.Member;

import ru.alrevia.esb.platform.core.management.node.ClusterLocalNodeDataProvider;
import ru.alrevia.esb.platform.core.management.node.NodeDataProvider;

public class ClusterLocalNodeDataProviderImpl extends MemberAwareDataProvider implements
        ClusterLocalNodeDataProvider {

    protected NodeDataProvider localDataProvider;

    public ClusterLocalNodeDataProviderImpl(Member member, NodeDataProvider localDataProvider, ServiceHelper serviceHelper) {
        super(member, serviceHelper);
        this.localDataProvider = localDataProvider;
    }

    @Override
    public String getAlreviaPlatformVersion() {
        return localDataProvider.getAlreviaPlatformVersion();
    }

    @Override
    public String getHttpPort() {
        return localDataProvider.getHttpPort();
    }

    @Override
    public String getSshPort() {
        return localDataProvider.getSshPort();
    }

    @Override
    public boolean isUIEnabled() {
        return localDataProvider.isUIEnabled();
    }

}
