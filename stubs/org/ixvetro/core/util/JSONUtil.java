// Stand-in for the org.ixvetro core library's JSONUtil (not served by any reachable registry):
// hands the work to Gson.
package org.ixvetro.core.util;

import com.google.gson.GsonBuilder;

public final class JSONUtil {

    private JSONUtil() {
    }

    public static String ObjectToString(Object value) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(value);
    }
}
