/**
 * Provides the building blocks of MD5: hex output of a 32-bit word, 32-bit addition, and the four
 * round functions. roundF, roundG, roundH and roundI each compute their own bitwise mix of b, c
 * and d and pass it to transform, which adds, rotates and adds b.
 */
public final class Md5Hasher {
   private String hexDigits = "0123456789abcdef";

   /**
    * Emits the four bytes lowest first, each as high nibble then low nibble, so 0x12345678 gives
    * "78563412".
    */
   public String toHex(int value) {
      String hex = "";

      for(int i = 0; i <= 3; ++i) {
         hex = (new StringBuffer(String.valueOf(hex))).append(this.hexDigits.charAt(value >> (i << 3) + 4 & 15)).append(this.hexDigits.charAt(value >> (i << 3) & 15)).toString();
      }

      return hex;
   }

   /**
    * Adds the low 31 bits, then XORs in both sign bits; the result equals plain int addition with
    * wraparound.
    */
   public static int safeAdd(int lhs, int rhs) {
      return (lhs & 2147483647) + (rhs & 2147483647) ^ lhs & -2147483648 ^ rhs & -2147483648;
   }

   // one MD5 step: rotate (a + f + x + t) left by s, then add b
   private int transform(int mixed, int stateA, int stateB, int word, int shift, int constant) {
      int sum = safeAdd(safeAdd(stateA, mixed), safeAdd(word, constant));
      return safeAdd(sum << shift | sum >>> 32 - shift, stateB);
   }

   public int roundF(int stateA, int stateB, int stateC, int stateD, int word, int shift, int constant) {
      return this.transform(stateB & stateC | ~stateB & stateD, stateA, stateB, word, shift, constant);
   }

   public int roundG(int stateA, int stateB, int stateC, int stateD, int word, int shift, int constant) {
      return this.transform(stateB & stateD | stateC & ~stateD, stateA, stateB, word, shift, constant);
   }

   public int roundH(int stateA, int stateB, int stateC, int stateD, int word, int shift, int constant) {
      return this.transform(stateB ^ stateC ^ stateD, stateA, stateB, word, shift, constant);
   }

   public int roundI(int stateA, int stateB, int stateC, int stateD, int word, int shift, int constant) {
      return this.transform(stateC ^ (stateB | ~stateD), stateA, stateB, word, shift, constant);
   }
}
