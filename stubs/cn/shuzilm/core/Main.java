// Stand-in for the ShuZiLM device-id SDK (cn.shuzilm.core), which no registry serves: it logs
// each start with its key.
package cn.shuzilm.core;

import android.content.Context;
import android.util.Log;

public class Main {

    public static void init(Context context, String key) {
        Log.i("ShuZiLM", "init " + key);
    }
}
