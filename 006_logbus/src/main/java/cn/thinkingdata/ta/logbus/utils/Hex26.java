/*
 * Converts a non-negative int to letters and back: each full 26 adds a leading A, and the
 * remainder becomes the final letter from A to Z.
 */
package cn.thinkingdata.ta.logbus.utils;

/**
 * 这是一个类似26进制的对字符操作类
 */
public class Hex26 {

    private static final char A = 'A';

    public static void main(String[] args) {
        String str = toHex26(26);
        System.out.printf("old: %d, str: %s, int: %d \n", 0, str, compareHex26(str));
    }

    public static String toHex26(int i) {
        StringBuilder sb = new StringBuilder();
        if (i == 0) {
            sb.append(A);
            return sb.toString();
        } else {
            // For 27, divide is 1 and m is 1, giving AB; for 53, the result is AAB.
            int divide = i / 26;        // 用于计算 A 出现的次数
            if (divide > 0) {           // 每满 26 在前面补一个 A
                for (int j = 0; j < divide; j++) {
                    sb.append(A);
                }
            }
            int m = i % 26;        // 剩余部分与 26 取模，数值在 A~Z 之间
            char c = (char) (A + m);
            sb.append(c);
            return sb.toString();
        }
    }


    public static int compareHex26(String hex) {
        int i = 0;
        int j;

        // Every character except the last counts 26 if it is A, otherwise its distance from A; the
        // last character adds its distance. AB gives 26 + 1 = 27, and an empty string returns 0.
        for (j = 0; j < hex.length() - 1; j++) {
            char c = hex.charAt(j);
            int diff = c - A;
            if (diff == 0) {
                i += 26;
            } else {
                i += diff;
            }
        }
        if (j == hex.length() - 1) {
            char c = hex.charAt(j);
            i += c - A;
        }
        return i;
    }
}
