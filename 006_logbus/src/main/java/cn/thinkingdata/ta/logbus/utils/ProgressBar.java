/*
 * Draws a 50-character text progress bar on standard output. initProgress prints the empty bar
 * first. Each printProgress call then rewrites the bar in place with a carriage return, splitting
 * the width between '>' for the finished share and '-' for the rest.
 */
package cn.thinkingdata.ta.logbus.utils;

import com.google.common.base.Preconditions;

/**
 * @program: logbus
 * @description: 进度条
 **/

public class ProgressBar {

    private String finish;

    private String unFinish;

    /**
     * Half of this value is the bar width in characters, so a full bar is 50 characters.
     */
    private static final  int PROGRESS_SIZE = 100;


    /**
     * The count is truncated to a whole number, except that any count in (0, 1] yields one copy.
     * The string is copied once, the filled prefix is doubled until it passes half the size, and a
     * last copy fills the rest; for "-" and 50, doubling reaches 32 characters, then 18 more are
     * copied.
     */
    public String repeat(String string, double count) {
        Preconditions.checkNotNull(string);
        if (count <= 1) {
            Preconditions.checkArgument(count >= 0, "invalid count: %s", count);
            return (count == 0) ? "" : string;
        }

        final int len = string.length();
        final long longSize = (long)len * (long)count;
        final int size = (int)longSize;
        if (size != longSize) {
            throw new ArrayIndexOutOfBoundsException("Required array size too large: " + longSize);
        }

        final char[] array = new char[size];
        string.getChars(0, len, array, 0);
        int n;
        for (n = len; n < size - n; n <<= 1) {
            System.arraycopy(array, 0, array, n, n);

        }
        System.arraycopy(array, 0, array, n, size - n);
        return new String(array);
    }

    public void initProgress() {
        unFinish = repeat("-", PROGRESS_SIZE / 2);
        String target = String.format("%3d%%├%s%s┤", 0, "", unFinish);
        System.out.print(" Progress:   " + target);
    }

    public void printProgress(double index, double totalSize) throws InterruptedException {
        if(totalSize == 0) {
            System.out.print("总任务为0.");
            return;
        }
        // A finished task gets the full bar at 100% directly, without the ratio arithmetic.
        if(index == totalSize) {
            finish = repeat(">", PROGRESS_SIZE / 2);
            String target = String.format("%3d%%├%s%s┤", 100, finish, "");
            System.out.print("\rProgress:   " + target);
            return;
        }
        // For index 30 of 120 the ratio is 0.25. That gives 12.5, truncated to 12 '>' characters,
        // and 37.5, truncated to 37 '-' characters, and the label shows 25%.
        finish = repeat(">", index/totalSize*PROGRESS_SIZE /2);
        unFinish = repeat("-", (1-index/totalSize) * PROGRESS_SIZE /2);


        String target = String.format("%3d%%├%s%s┤", (int)(index / totalSize * 100), finish, unFinish);

        System.out.print("\rProgress:   " + target);
    }


}
