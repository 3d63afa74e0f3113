/*
 * Runs the Kafka source end to end against a single broker and ZooKeeper started in the test JVM
 * on loopback. startBroker runs once before all tests and stopBroker runs after them. The first
 * two tests produce records, start an agent from a logBus.conf pointing at the broker and a
 * Receiver, and collect what arrives as sorted appid:distinct_id strings. They check that each
 * record is delivered once, both across an agent restart and across a channel that refuses puts
 * while the receiver fails. The third test checks only how KafkaSource.consumerProperties maps
 * keys.
 */
package cn.thinkingdata.ta.customsource.kafka;

import cn.thinkingdata.ta.customsink.PluginTestSupport.Receiver;
import cn.thinkingdata.ta.customsink.PluginTestSupport.Request;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import kafka.server.KafkaServerStartable;
import org.apache.flume.Context;
import org.apache.flume.node.Application;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static cn.thinkingdata.ta.customsink.PluginTestSupport.await;
import static cn.thinkingdata.ta.customsink.PluginTestSupport.startAgent;
import static cn.thinkingdata.ta.customsink.PluginTestSupport.stopAgent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The Kafka source against a ZooKeeper 3.4.6 and Kafka 2.0.1 broker started in-process on loopback.
 */
class KafkaSourceTest {
    /**
     * Shared by all tests and set once in startBroker; servers is the broker's host:port used by
     * producers and agent configs.
     */
    static NIOServerCnxnFactory zookeeper;
    static KafkaServerStartable broker;
    static String servers;

    @BeforeAll
    static void startBroker() throws Exception {
        File dir = Files.createTempDirectory("kafka").toFile();
        zookeeper = new NIOServerCnxnFactory();
        // Port 0 picks a free port; 100 is the limit of client connections per host.
        zookeeper.configure(new InetSocketAddress("127.0.0.1", 0), 100);
        // One directory holds both snapshots and the transaction log; 2000 is the tick time in ms.
        zookeeper.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000));
        int port;
        // Kafka needs a concrete port in listeners, so a free one is found by binding a socket and
        // released right away for the broker to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        servers = "127.0.0.1:" + port;
        Properties properties = new Properties();
        properties.put("zookeeper.connect", "127.0.0.1:" + zookeeper.getLocalPort());
        properties.put("listeners", "PLAINTEXT://" + servers);
        properties.put("log.dirs", new File(dir, "logs").getPath());
        properties.put("broker.id", "0");
        // Each auto-created topic gets two partitions, so a consumer group can spread work over
        // them.
        properties.put("num.partitions", "2");
        // A single broker can hold only one replica of the offsets topic that group commits use.
        properties.put("offsets.topic.replication.factor", "1");
        properties.put("offsets.topic.num.partitions", "2");
        // Lets a group start consuming without the usual wait for more members to join.
        properties.put("group.initial.rebalance.delay.ms", "0");
        broker = KafkaServerStartable.fromProps(properties);
        broker.startup();
    }

    @AfterAll
    static void stopBroker() {
        broker.shutdown();
        zookeeper.shutdown();
    }

    static void produce(String topic, String... ids) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", servers);
        // Closing the producer waits for pending sends, so the records are in the broker when
        // produce returns.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(properties, new StringSerializer(), new StringSerializer())) {
            for (String id : ids) {
                // The key and the distinct id are both the id; e.g. id a1 gives the value
                // {"#type":"track","#distinct_id":"a1"}.
                producer.send(new ProducerRecord<>(topic, id, "{\"#type\":\"track\",\"#distinct_id\":\"" + id + "\"}"));
            }
        }
    }

    /**
     * Reads requests until at least count records are seen, since one request may carry several.
     * Each record becomes the appid header, ":" and its #distinct_id, e.g. "k1:a1", and the list
     * is sorted for comparison.
     */
    static List<String> received(Receiver receiver, int count) throws Exception {
        List<String> got = new ArrayList<>();
        while (got.size() < count) {
            Request request = receiver.next();
            for (Object record : JSONArray.parseArray(request.body)) {
                got.add(request.headers.getFirst("appid") + ":" + ((JSONObject) record).getString("#distinct_id"));
            }
        }
        got.sort(null);
        return got;
    }

    @Test
    void everyRecordReachesTheReceiverOnceAndTheGroupResumesAfterAStop() throws Exception {
        produce("t1", "a1", "a2", "a3");
        produce("t2", "b1");
        try (Receiver receiver = new Receiver()) {
            // APPID lists one app id per topic in order, as the expectations show: t1 goes to k1
            // and t2 to k2. KAFKA_THREAD_NUM=2 runs two consumers in group g1.
            String conf = "APPID=k1,k2\nPUSH_URL=" + receiver.url() + "\nKAFKA_SERVERS=" + servers + "\nKAFKA_TOPICS=t1,t2\n"
                    + "KAFKA_GROUPID=g1\nKAFKA_THREAD_NUM=2\nNUMTHREAD=1\nBATCH=10\nINTERVAL_SECONDS=1\n";
            Application agent = startAgent(conf);
            assertEquals(List.of("k1:a1", "k1:a2", "k1:a3", "k2:b1"), received(receiver, 4));
            stopAgent(agent);
            produce("t1", "a4");
            // The restart keeps group g1, so only a4, produced while stopped, is expected; three
            // quiet seconds afterwards show that nothing earlier is sent again.
            agent = startAgent(conf);
            assertEquals(List.of("k1:a4"), received(receiver, 1));
            assertNull(receiver.requests.poll(3, TimeUnit.SECONDS));
            stopAgent(agent);
        }
    }

    @Test
    void whatAFullChannelRefusedIsPutAgainOnceAndTheSourceGoesOn() throws Exception {
        // 60 records go against a channel of capacity 20 and transaction capacity 10.
        String[] ids = new String[60];
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = "c" + i;
            expected.add("k3:c" + i);
        }
        expected.sort(null);
        produce("t3", ids);
        try (Receiver receiver = new Receiver()) {
            // Every post fails with 500, so the sink keeps its batch and the channel fills up.
            receiver.answer = () -> "500";
            Application agent = startAgent("APPID=k3\nPUSH_URL=" + receiver.url() + "\nKAFKA_SERVERS=" + servers + "\nKAFKA_TOPICS=t3\n"
                    + "KAFKA_GROUPID=g3\nNUMTHREAD=2\nBATCH=10\nINTERVAL_SECONDS=1\nCHANNEL_TYPE=memory\nCAPACITY=20\nTRANSACTION_CAPACITY=10\n");
            // Waits for the first failed request, so the channel is already in use before the
            // pause.
            receiver.next();
            // a memory channel refuses a put after waiting 3 s for room
            Thread.sleep(5000);
            // the receiver answers one request at a time: the refused ones are dropped before the first that is taken
            Supplier<String> taken = () -> "{\"code\":0}";
            // One-shot answer: on the first request after the pause, it drops every request
            // recorded so far, switches itself to taken and answers 200. The handler queues the
            // current request after calling answer, so that request stays.
            receiver.answer = () -> {
                receiver.requests.clear();
                receiver.answer = taken;
                return taken.get();
            };
            // answer becomes taken only inside the handler, so this waits until one accepted
            // request has arrived.
            await(() -> receiver.answer == taken, "the receiver taking requests");
            // Equality with all 60 sorted ids checks that each record arrives exactly once after
            // the failures.
            assertEquals(expected, received(receiver, expected.size()));
            produce("t3", "after");
            // A later record still flows, so the source kept consuming after puts were refused;
            // the final 3 s poll shows no stray resends.
            assertEquals(List.of("k3:after"), received(receiver, 1));
            assertNull(receiver.requests.poll(3, TimeUnit.SECONDS));
            stopAgent(agent);
        }
    }

    @Test
    void theProgramsOwnKeysBecomeTheClientsLogin() {
        // Context keys carry the kafka. and kafka.consumer. prefixes, while the expected
        // properties use plain Kafka client names.
        Context context = new Context();
        context.put("kafka.bootstrap.servers", "h:9092");
        context.put("kafka.consumer.group.id", "g");
        // A blank value is expected to be left out rather than passed to the client.
        context.put("kafka.consumer.session.timeout.ms", " ");
        // Tencent with an instance and a username is expected to give SASL_PLAINTEXT and PLAIN,
        // with the JAAS username built as instance#user, here ckafka-1#u.
        context.put("kafka.consumer.cloudProvider", "tencent");
        context.put("kafka.consumer.instance", "ckafka-1");
        context.put("kafka.consumer.username", "u");
        context.put("kafka.consumer.password", "p");
        context.put("kafka.consumer.jaas.path", "");
        Properties properties = KafkaSource.consumerProperties(context);
        assertEquals("h:9092", properties.get("bootstrap.servers"));
        assertEquals("g", properties.get("group.id"));
        assertFalse(properties.containsKey("session.timeout.ms"));
        assertFalse(properties.containsKey("cloudProvider") || properties.containsKey("username") || properties.containsKey("instance"));
        assertEquals("SASL_PLAINTEXT", properties.get("security.protocol"));
        assertEquals("PLAIN", properties.get("sasl.mechanism"));
        assertEquals("org.apache.kafka.common.security.plain.PlainLoginModule required username=\"ckafka-1#u\" password=\"p\";",
                properties.get("sasl.jaas.config"));

        // Ali is expected to switch to SASL_SSL with a bundled truststore and to keep the
        // mechanism given explicitly; the username stays u, without the instance.
        context.put("kafka.consumer.cloudProvider", "ali");
        context.put("kafka.consumer.sasl.mechanism", "SCRAM-SHA-256");
        properties = KafkaSource.consumerProperties(context);
        assertEquals("SASL_SSL", properties.get("security.protocol"));
        assertEquals("SCRAM-SHA-256", properties.get("sasl.mechanism"));
        assertEquals(true, properties.getProperty("sasl.jaas.config").contains("username=\"u\""));
        assertEquals(true, properties.getProperty("ssl.truststore.location").endsWith("aliyun.client.truststore.jks"));

        // With no username and an explicit SSL protocol, no JAAS config is expected and the
        // protocol is kept.
        context.put("kafka.consumer.username", "");
        context.put("kafka.consumer.security.protocol", "SSL");
        properties = KafkaSource.consumerProperties(context);
        assertEquals("SSL", properties.get("security.protocol"));
        assertFalse(properties.containsKey("sasl.jaas.config"));
    }
}
