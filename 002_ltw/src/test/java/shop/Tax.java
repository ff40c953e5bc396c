/*
 * Fixed multiplier of 2 per character that Shop.price applies.
 */
package shop;

public class Tax {
    public static int rate() {
        return 2;
    }
}
