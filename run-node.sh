#!/usr/bin/env bash
# Starts Karaf node N (1-9) of a Cellar cluster on 127.0.0.1 under target/node-N, with this bundle and
# the LocalNodeMBean stand-in from stubs/, and leaves it running. Stop it with target/node-N/bin/stop.
# Node N: SSH 8100+N, JMX registry 1098+N, RMI server 44443+N, Hazelcast 5700+N.
set -euo pipefail
N=${1:?usage: ./run-node.sh N}
cd "$(dirname "$0")"
mvn -B -q install -DskipTests
mvn -B -q -f stubs/pom.xml package
K=target/node-$N
if [ ! -d "$K" ]; then
    mvn -B -q dependency:copy -Dartifact=org.apache.karaf:apache-karaf:4.3.10:tar.gz -DoutputDirectory=target
    mkdir -p "$K" && tar xzf target/apache-karaf-4.3.10.tar.gz -C "$K" --strip-components=1
    sed -i 's/^sshPort *=.*/sshPort = '$((8100 + N))'/; s/^sshHost *=.*/sshHost = 127.0.0.1/' "$K/etc/org.apache.karaf.shell.cfg"
    sed -i 's/^rmiRegistryPort *=.*/rmiRegistryPort = '$((1098 + N))'/; s/^rmiServerPort *=.*/rmiServerPort = '$((44443 + N))'/' \
        "$K/etc/org.apache.karaf.management.cfg"
    sed -i 's/^#\(karaf = \|_g_\\:admingroup = \)/\1/' "$K/etc/users.properties"
    cat >> "$K/etc/system.properties" <<PROPS
hazelcast.phone.home.enabled = false
alrevia.platform.version = ${PLATFORM_VERSION:-1.0.0}
alrevia.http.port = $((8180 + N))
alrevia.ssh.port = $((8100 + N))
alrevia.ui.enabled = $([ "$N" = 1 ] && echo true || echo false)
PROPS
    cat > "$K/etc/hazelcast.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<hazelcast xmlns="http://www.hazelcast.com/schema/config">
    <group><name>cellar</name><password>pass</password></group>
    <properties>
        <property name="hazelcast.phone.home.enabled">false</property>
        <property name="hazelcast.socket.bind.any">false</property>
    </properties>
    <network>
        <port auto-increment="false">$((5700 + N))</port>
        <join>
            <multicast enabled="false"/>
            <tcp-ip enabled="true">$(for i in 1 2 3 4 5 6 7 8 9; do echo -n "<member>127.0.0.1:570$i</member>"; done)</tcp-ip>
        </join>
        <interfaces enabled="true"><interface>127.0.0.1</interface></interfaces>
    </network>
</hazelcast>
XML
    NEW=1
fi
"$K/bin/start"
client() { "$K/bin/client" -u karaf -p karaf -r 60 -d 2 -b; }
until echo 'bundle:list' | client >/dev/null 2>&1; do sleep 2; done
if [ -n "${NEW:-}" ]; then
    echo 'feature:repo-add mvn:org.apache.karaf.cellar/apache-karaf-cellar/4.2.1/xml/features
feature:install cellar' | client
    until echo 'service:list org.apache.karaf.cellar.core.ClusterManager' | client 2>/dev/null | grep -q 'Provided by'; do sleep 2; done
    echo "bundle:install -s file:$PWD/target/core-management-cluster-node-1.0.0-SNAPSHOT.jar
bundle:install -s file:$PWD/stubs/target/local-node-stub-1.0.0-SNAPSHOT.jar" | client
fi
echo 'bundle:list' | client
