/*
 * Builds the node id of a Hazelcast member as "host:port" from its socket address, using the
 * numeric address when the address carries no host name.
 */
package ru.alrevia.esb.platform.core.management.cluster.node;

import com.hazelcast.core.Member;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ClusterUtils {

    public static String getCellarNodeId(Member member) {
        String host = getHostString(member.getSocketAddress());
        return host + ":" + member.getSocketAddress().getPort();
    }

    public static String getHostString(InetSocketAddress socketAddress) {
        InetAddress address = socketAddress.getAddress();
        if (address != null) {
            if (address.toString().startsWith("/")) {
                return address.getHostAddress();
            }
        }
        return socketAddress.getHostName();
    }

}
