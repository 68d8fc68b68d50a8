/*
 * Checks that a launch from the launcher intent sets the game up fully. This means the root view,
 * both ad containers, a translucent GL surface, the start and resume scripts and a "page_resume"
 * event. It also checks that an instance which is not its task's root skips that set-up.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;

import com.qlsp.watermelon.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherIntentStartsTheGameWithItsAdLayer() {
        AppActivity activity = launch().get();

        assertNotNull(activity.findViewById(R.id.root_view));
        assertNotNull(activity.findViewById(R.id.express_container_img));
        assertNotNull(activity.findViewById(R.id.express_container_banner));
        // Robolectric's fake holder records the format the GL view requested, so translucency can
        // be checked without a real surface.
        ShadowSurfaceView.FakeSurfaceHolder holder = (ShadowSurfaceView.FakeSurfaceHolder) activity.getGLSurfaceView().getHolder();
        assertEquals(PixelFormat.TRANSLUCENT, holder.getRequestedFormat());
        assertTrue(scripts().contains("window.callAndroid.onAppStart()"));
        assertTrue(scripts().contains("window.callAndroid.onAppResume()"));
        assertEquals("AppActivity", events("page_resume").get(0).getString("page_id"));
    }

    @Test
    public void nonRootInstanceSkipsItsSetUp() {
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class);
        // Marked as not the task root before setup() runs, so onCreate sees it and leaves the
        // layout unset.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();

        assertNull(controller.get().findViewById(R.id.root_view));
    }
}
