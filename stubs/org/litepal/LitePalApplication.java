// Stand-in for LitePal's application class (org.litepal), which no registry serves: it only
// keeps the application context for static access.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        // Null before onCreate runs in this stub, unlike LitePal, which throws.
        return sContext;
    }
}
