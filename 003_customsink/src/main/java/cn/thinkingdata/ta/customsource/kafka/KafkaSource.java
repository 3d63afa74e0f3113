/*
 * A Flume source that reads Kafka on a fixed pool of consumer threads and puts the events into
 * channels itself rather than through the channel processor's put path. configure must run before
 * start: it parses the topics, batch size and thread count and builds the client settings once,
 * and every consumer reads them. start creates one consumer per thread, and each runs consume
 * until stop clears running and wakes it. put runs a batch through the processor's interceptors
 * and its required channels and retries any channel that refuses. Offsets are committed after each
 * poll unless auto-commit is on, and a stop in mid-batch seeks back to the first record not put.
 */
package cn.thinkingdata.ta.customsource.kafka;

import cn.thinkingdata.ta.logbus.config.TaLogBusContents;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.flume.Channel;
import org.apache.flume.ChannelException;
import org.apache.flume.Context;
import org.apache.flume.Event;
import org.apache.flume.EventDrivenSource;
import org.apache.flume.FlumeException;
import org.apache.flume.Transaction;
import org.apache.flume.channel.ChannelProcessor;
import org.apache.flume.conf.Configurable;
import org.apache.flume.event.EventBuilder;
import org.apache.flume.interceptor.InterceptorChain;
import org.apache.flume.source.AbstractSource;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the topics with kafkaThreadNum consumers of one group and hands the records' values to the channels,
 * batchSize at most at a time, with headers topic, partition, offset and sourceName.
 */
public class KafkaSource extends AbstractSource implements EventDrivenSource, Configurable {

    private static final Logger logger = LoggerFactory.getLogger(KafkaSource.class);

    private static final String CONSUMER_PREFIX = "kafka.consumer.";
    /** This program's own keys under kafka.consumer., not the client's. */
    private static final List<String> OWN_KEYS = Arrays.asList("cloudProvider", "instance", "username", "password",
            "jaas.path", "security.protocol", "sasl.mechanism");

    private List<String> topics;
    private int batchSize;
    private int threadNum;
    private Properties consumerProperties;
    /**
     * Cleared by stop and read by every consume loop and by put's retry loop, hence volatile.
     */
    private volatile boolean running;
    private ExecutorService executor;
    /**
     * Set in start on the starting thread and read by the consumer threads.
     */
    private volatile ChannelProcessor processor;
    private volatile InterceptorChain interceptors;
    /**
     * start adds to the list and stop walks it to wake each consumer. The copy-on-write list lets
     * that walk run while other threads hold it.
     */
    private final List<KafkaConsumer<byte[], byte[]>> consumers = new CopyOnWriteArrayList<>();

    @Override
    public void configure(Context context) {
        // getString gives null when kafka.topics is missing, so split would throw. Blank entries
        // from stray commas are dropped, so "a,,b" gives [a, b].
        topics = Arrays.stream(context.getString("kafka.topics").split(",")).map(String::trim)
                .filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // Defaults: 1000 records per batch and one consumer thread.
        batchSize = context.getInteger("batchSize", 1000);
        threadNum = context.getInteger("kafkaThreadNum", 1);
        consumerProperties = consumerProperties(context);
    }

    /**
     * The client's settings from the written keys: kafka.bootstrap.servers and every non-blank kafka.consumer.* but
     * this program's own keys, which turn into a SASL PLAIN login (over SSL with the provider's truststore for ali
     * and huawei); a given security.protocol or sasl.mechanism wins, a jaas.path becomes the JVM's login config.
     */
    static Properties consumerProperties(Context context) {
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, context.getString("kafka.bootstrap.servers"));
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        // getSubProperties strips the prefix, so kafka.consumer.group.id becomes group.id. The
        // copy lets later lookups read a plain map.
        Map<String, String> consumer = new HashMap<>(context.getSubProperties(CONSUMER_PREFIX));
        for (Map.Entry<String, String> entry : consumer.entrySet()) {
            // Own keys are held back here and handled below. A blank value is dropped instead of
            // overriding the client's default.
            if (!OWN_KEYS.contains(entry.getKey()) && StringUtils.isNotBlank(entry.getValue())) {
                properties.put(entry.getKey(), entry.getValue().trim());
            }
        }
        String provider = StringUtils.trimToEmpty(consumer.get("cloudProvider"));
        String username = consumer.get("username");
        String password = consumer.get("password");
        // A login is built only when both username and password are non-blank. Otherwise the
        // protocol stays as passed through, or the client's default.
        if (StringUtils.isNoneBlank(username, password)) {
            if (TaLogBusContents.TENCENT.equals(provider)) {
                // For tencent the login name becomes instance#username: instance ins1 and user u
                // give ins1#u.
                username = consumer.get("instance") + "#" + username;
            }
            boolean ssl = TaLogBusContents.ALI.equals(provider) || TaLogBusContents.HUAWEI.equals(provider);
            // ali and huawei get SASL_SSL; any other provider gets SASL_PLAINTEXT.
            properties.put("security.protocol", ssl ? "SASL_SSL" : "SASL_PLAINTEXT");
            properties.put("sasl.mechanism", "PLAIN");
            properties.put("sasl.jaas.config", "org.apache.kafka.common.security.plain.PlainLoginModule required username=\""
                    + username.trim() + "\" password=\"" + password.trim() + "\";");
            if (ssl) {
                properties.put("ssl.truststore.location", TaLogBusContents.ALI.equals(provider)
                        ? TaLogBusContents.ALI_KAFKA_SSL_TRUSTSTORE_JKS : TaLogBusContents.HUAWEI_KAFKA_SSL_TRUSTSTORE_JKS);
                // An empty value turns off the client's check of the broker's host name against
                // its certificate.
                properties.put("ssl.endpoint.identification.algorithm", "");
            }
        }
        // This runs after the login block, so an explicit value overrides the protocol chosen
        // above. Both keys are own keys, and this is the only way they reach the client.
        if (StringUtils.isNotBlank(consumer.get("security.protocol"))) {
            properties.put("security.protocol", consumer.get("security.protocol").trim());
        }
        if (StringUtils.isNotBlank(consumer.get("sasl.mechanism"))) {
            properties.put("sasl.mechanism", consumer.get("sasl.mechanism").trim());
        }
        if (StringUtils.isNotBlank(consumer.get("jaas.path"))) {
            // A system property applies JVM-wide, to every Kafka client in the process and not
            // only this source.
            System.setProperty("java.security.auth.login.config", consumer.get("jaas.path").trim());
        }
        return properties;
    }

    @Override
    public synchronized void start() {
        // Set before any consumer thread starts, so their loops do not exit at once.
        running = true;
        // A new pool on each start, because stop shuts down the previous one.
        executor = Executors.newFixedThreadPool(threadNum);
        // AbstractSource's getters lock the source, which stop() holds while the consumers end
        String sourceName = getName();
        processor = getChannelProcessor();
        try {
            // the channel processor's own chain: it has no getter
            interceptors = (InterceptorChain) FieldUtils.readField(processor, "interceptorChain", true);
        } catch (IllegalAccessException e) {
            throw new FlumeException(e);
        }
        for (int i = 0; i < threadNum; i++) {
            // KafkaConsumer must not be shared across threads, so each thread gets its own. All of
            // them use the same settings, and so the same group, and the topics' partitions are
            // split among them.
            KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerProperties);
            consumers.add(consumer);
            executor.submit(() -> consume(consumer, sourceName));
        }
        // The source is marked started only after every consumer has been submitted.
        super.start();
        logger.info("{} started {} consumers of {}", getName(), threadNum, topics);
    }

    private void consume(KafkaConsumer<byte[], byte[]> consumer, String sourceName) {
        try {
            // subscribe, poll, seek, commit and close all run on this consumer's own thread.
            consumer.subscribe(topics);
            while (running) {
                List<ConsumerRecord<byte[], byte[]>> polled = new ArrayList<>();
                // Each poll waits at most 1 s, so a cleared running flag is noticed within about a
                // second even without a wakeup.
                consumer.poll(Duration.ofSeconds(1)).forEach(polled::add);
                // With 2500 records and batchSize 1000, the batches are 0-999, 1000-1999 and
                // 2000-2499.
                for (int from = 0; from < polled.size(); from += batchSize) {
                    List<ConsumerRecord<byte[], byte[]>> batch = polled.subList(from, Math.min(from + batchSize, polled.size()));
                    if (!put(batch, sourceName)) {
                        // stopped: the close commits the positions, so they go back to the first record not put
                        for (int i = batch.size() - 1; i >= 0; i--) {
                            consumer.seek(new TopicPartition(batch.get(i).topic(), batch.get(i).partition()), batch.get(i).offset());
                        }
                        // Later batches are skipped. When auto-commit is off, the commit below
                        // still runs and records the sought-back positions, and then the loop ends
                        // because running is false.
                        break;
                    }
                }
                // Commits only when enable.auto.commit is not "true", and only after every batch
                // of the poll has been put.
                if (!"true".equals(consumerProperties.getProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG))) {
                    consumer.commitSync();
                }
            }
        } catch (WakeupException e) {
            logger.info("{} consumer woken up to stop", sourceName);
        } catch (Exception e) {
            logger.error(sourceName + " consumer error", e);
        } finally {
            // Runs on every exit path, so each consumer is closed on its own thread.
            consumer.close();
        }
    }

    /**
     * Hands the records through the interceptors to the channels, each channel's part in its own transaction; while a
     * channel refuses its part and the source runs, that part alone is put again after a short wait, so nothing is
     * dropped or put twice. False when the source stopped first.
     */
    private boolean put(List<ConsumerRecord<byte[], byte[]>> records, String sourceName) throws InterruptedException {
        List<Event> events = new ArrayList<>();
        for (ConsumerRecord<byte[], byte[]> record : records) {
            Map<String, String> headers = new HashMap<>();
            headers.put("topic", record.topic());
            headers.put("partition", String.valueOf(record.partition()));
            headers.put("offset", String.valueOf(record.offset()));
            headers.put("sourceName", sourceName);
            // A null record value becomes an empty body, so such records still pass as events.
            events.add(EventBuilder.withBody(record.value() == null ? new byte[0] : record.value(), headers));
        }
        Map<Channel, List<Event>> parts = new LinkedHashMap<>();
        // Channels are chosen from the events the interceptors return, which may have been dropped
        // or changed. An event bound for two channels lands in both parts.
        for (Event event : interceptors.intercept(events)) {
            for (Channel channel : processor.getSelector().getRequiredChannels(event)) {
                parts.computeIfAbsent(channel, c -> new ArrayList<>()).add(event);
            }
        }
        // Each round puts every pending part and removes the ones that committed, so a committed
        // part is never put again. With channels A and B where only B refuses, the next round
        // retries B alone.
        while (running) {
            parts.entrySet().removeIf(part -> put(part.getKey(), part.getValue(), sourceName));
            if (parts.isEmpty()) {
                return true;
            }
            // The 1 s wait between rounds can be interrupted; the InterruptedException reaches
            // consume's general catch, which logs it and closes the consumer.
            TimeUnit.SECONDS.sleep(1);
        }
        return false;
    }

    private static boolean put(Channel channel, List<Event> events, String sourceName) {
        // One transaction per channel part, so either all of its events are committed or none are.
        Transaction transaction = channel.getTransaction();
        try {
            transaction.begin();
            events.forEach(channel::put);
            transaction.commit();
            return true;
        } catch (ChannelException e) {
            transaction.rollback();
            logger.warn("{}: {} refused {} events, putting them again: {}", sourceName, channel.getName(), events.size(), e.getMessage());
            return false;
        } finally {
            // close follows the commit or the rollback, as a Flume transaction requires.
            transaction.close();
        }
    }

    @Override
    public synchronized void stop() {
        // Cleared first, so the loops and put's retries end; wakeup then breaks any poll that is
        // blocked.
        running = false;
        consumers.forEach(KafkaConsumer::wakeup);
        // Gives the consumers up to 30 s to finish and close, then interrupts the threads that
        // remain.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Cleared so a later start adds new consumers instead of keeping the closed ones.
        consumers.clear();
        super.stop();
        logger.info("{} stopped", getName());
    }
}
