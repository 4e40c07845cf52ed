/*
 * Reports whether the ElapsedTimeMeter class can be loaded, and does the class lookup at most once
 * per outcome.
 */
package com.sap.smp.client.odata.online;

final class ETMChecker {

    static boolean isETMPresent() {
        if (present != null) {
            return present;
        }
        try {
            Class.forName("com.sap.smp.client.etm.ElapsedTimeMeter");
            return present = true;
        } catch (Exception e) {
            return present = false;
        }
    }

    private ETMChecker() {
        // not used
    }

    /**
     * Null means the lookup has not run yet; after that it caches the result.
     */
    private static Boolean present;
}
