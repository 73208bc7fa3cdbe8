/* Stand-in for GeckoView's StorageController. The stand-in engine stores no site data, so a clear
 * has nothing to remove and succeeds at once. */
package org.mozilla.geckoview;

public class StorageController {
    public static class ClearFlags {
        public static final long ALL = 1 << 9;
    }

    public GeckoResult<Void> clearData(long flags) {
        return GeckoResult.fromValue(null);
    }
}
