package stubs;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. Every purchase
 * answers unpaid; only a test's own call to setPurchased makes one paid.
 */
public abstract class Billing {
    private static final Set<Integer> purchased = new HashSet<>();

    public static boolean isPurchased(int id) {
        return purchased.contains(id);
    }

    public static void setPurchased(int id, boolean paid) {
        if (paid) {
            purchased.add(id);
        } else {
            purchased.remove(id);
        }
    }
}
