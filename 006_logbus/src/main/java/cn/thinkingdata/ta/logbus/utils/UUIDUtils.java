package cn.thinkingdata.ta.logbus.utils;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

public class UUIDUtils {

    /**
     * A random (version 4) UUID from ThreadLocalRandom, which does not contend like SecureRandom.
     */
    public static String jdk8ThreadLocalRandomUUId() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        long most = (random.nextLong() & ~0xF000L) | 0x4000L;
        long least = (random.nextLong() & 0x3FFFFFFFFFFFFFFFL) | 0x8000000000000000L;
        return new UUID(most, least).toString();
    }
}
