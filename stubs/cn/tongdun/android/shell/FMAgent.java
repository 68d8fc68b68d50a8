// Stand-in for the TongDun risk SDK (cn.tongdun.android.shell), which no registry serves: it
// logs each start with its environment.
package cn.tongdun.android.shell;

import android.content.Context;
import android.util.Log;

public class FMAgent {

    public static final String ENV_PRODUCTION = "production";

    public static void init(Context context, String env) {
        Log.i("FMAgent", "init " + env);
    }
}
