package io.selvedex.sdk.data;

public class SdkVersion {
    public static final String SDK_VERSION = "2.5.0.9";

    public static final String API_VERSION = "6.0.0";


    /*
     * compare version
     * version format must be ?.?.?.?
     * if version1 == version2, return 0
     * if version1 > version2, return 1
     * if version1 < version2, return -1
     *
     * @exception version format is not ?.?.?.?
     */
    public static int compare(String version1, String version2) throws Exception {
        // Each part must be a plain decimal integer; a non-numeric part makes Integer.parseInt
        // throw NumberFormatException before any comparison, so "2.5.0.a" fails rather than
        // comparing.
        String[] v1 = version1.split("\\.");
        String[] v2 = version2.split("\\.");

        // Exactly four parts are required on both sides, so "6.0.0" (API_VERSION's shape) is
        // rejected here instead of being compared.
        if (!(v1.length == 4 && v2.length == 4)) {
            throw new Exception("Invalid SdkVersion!");
        }

        for (int i = 0; i < v1.length; i++) {
            if (Integer.parseInt(v1[i]) > Integer.parseInt(v2[i])) {
                return 1;
            } else if (Integer.parseInt(v1[i]) < Integer.parseInt(v2[i])) {
                return -1;
            }
        }

        return 0;
    }
}
