/*
 * Static helpers for bounded random numbers, for reading a counted list of strings from a resource
 * through DataReader, and for small integer range checks, clamps and divisions. All random values
 * come from one shared Random. The range helpers treat ranges as half-open, with min included and
 * max excluded.
 */
import java.io.IOException;
import java.util.Random;

/**
 * Random number and utility helpers
 */
public final class RandomUtil{
    private static Random random = new Random();

    // ==================== Random ====================

    // 取随机值
    public static int randomBetween(int minValue, int maxValue){
        // The offset is |nextInt % d|, in 0..d-1, so the result runs from the smaller bound up to
        // one below the larger: 3 and 7 give 3..6.
        return minValue == maxValue ? minValue : Math.min(minValue, maxValue) + Math.abs(randomBelow(Math.abs(maxValue - minValue)));
    }

    // 产生随机数
    public static int randomBelow(int maxValue){
        // The result can be negative, between -(|maxValue|-1) and |maxValue|-1, because nextInt
        // may return a negative value.
        return maxValue == 0 ? 0 : random.nextInt() % maxValue;
    }

    // ==================== String Array ====================

    // 读取字串列表
    public static String[] readStringArray(String[] strArray, String resource, boolean useSeparator) throws IOException{
        DataReader dis = new DataReader();
        dis.open(resource);

        String line = dis.readLine();
        int len = Integer.parseInt(line);

        // A count of 0 or less returns the passed-in array untouched.
        if(len > 0){
            strArray = new String[len];
            for(int i = 0; i < len; i++){
                line = dis.readLine();
                strArray[i] = line;
            }
        }

        dis.close();
        return strArray;
    }

    // ==================== Math Utility Methods ====================

    // 把值范围在 -range 和 +range 之间
    public static int clampStep(int valueA, int valueB, int limit){
        valueA -= valueB;
        // Example: clampStep(10, 3, 5) has difference 7 and returns 5.
        return Math.abs(valueA) > limit ? (valueA < 0 ? -limit : limit) : valueA;
    }

    // 在范围内?
    public static boolean inRange(int value, int min, int max){
        return value >= min && value < max;
    }

    // 步长越界时改为朝边界的受限步长
    public static int moveTowardRange(int value, int step, int min, int max, int limit){
        boolean result = inRange(value + step, min, max);
        int limitVal;
        if(!result){
            int boundedValue = value + step;
            // When value+step leaves the range, the step becomes the distance to the crossed
            // bound, capped at limit. Value 8, step 5, range 0..10 and limit 3 give min(10-8, 3) =
            // 2.
            if(boundedValue <= min){
                limitVal = min;
            } else {
                limitVal = max;
            }
            step = clampStep(limitVal, value, limit);
        }
        return step;
    }

    // 向上取值 (roundUp 不起作用, 始终向上取整)
    public static int ceilDiv(int value, int divisor, boolean roundUp){
        value += divisor - 1;
        return value / divisor;
    }

    public static int clamp(int value, int min, int max){
        // max - 1 keeps the result inside the half-open range that inRange uses.
        return value < min ? min : (value >= max ? max - 1 : value);
    }

    // 在指定区域中
    public static boolean inRect(int px, int py, int x, int y, int w, int h){
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    // 位移除法
    public static int divByShift(int value, int bits){
        // For 8, 16 and 32 a shift is used, which rounds negative values down (-1 >> 3 is -1)
        // where division rounds toward zero. A divisor of 0 returns 0 instead of throwing.
        return bits == 0 ? 0 : (bits == 16 ? value >> 4 : (bits == 32 ? value >> 5 : (bits == 8 ? value >> 3 : value / bits)));
    }

    // 位与取余
    public static int modByMask(int value, int bits){
        // Masks give a non-negative result for 8, 16 and 32, while % keeps the sign of value for
        // other divisors.
        return bits == 0 ? 0 : (bits == 16 ? value & 15 : (bits == 32 ? value & 31 : (bits == 8 ? value & 7 : value % bits)));
    }
}
