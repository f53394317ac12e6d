/*
 * Returns a random int from min to max inclusive; min 3 and max 5 give 3, 4 or 5.
 */
package se.fennevik.util;

public class MathUtils {

  public static int randomIntInsideInterval(int min, int max) {
    if (max < min) {
      throw new IllegalArgumentException("max < min. max="+max + ", min="+min);
    }
    return min + (int) Math.floor ( Math.random() * (max - min + 1));
  }
}
