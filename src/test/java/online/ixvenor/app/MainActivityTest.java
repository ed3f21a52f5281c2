/*
 * Robolectric tests drive MainActivity through the WebView held by its bridge. start() sets a
 * current WebView package, grants the chosen runtime permissions, builds a fresh activity and
 * returns the activity's WebChromeClient. Tests check the first URL, the permission request made
 * at startup, and how page media requests are granted directly or sent through a permission dialog
 * whose result the test feeds back. The fake request writes what it was given into the shared
 * granted field.
 */
package online.ixvenor.app;

import static android.Manifest.permission.*;
import static android.app.Activity.RESULT_OK;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ServiceWorkers.class)
public class MainActivityTest {

    /** The host's ServiceWorkerController, which Robolectric lacks. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        /**
         * Returns a controller with null settings and a setter that does nothing, so activity
         * startup can call both.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    MainActivity activity;
    String[] granted;

    /**
     * Always asks for audio and video capture; deny stores an empty array, so a length of 0 means
     * denied and 2 means granted.
     */
    final PermissionRequest request = new PermissionRequest() {
        public android.net.Uri getOrigin() { return null; }
        public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { granted = new String[0]; }
    };

    WebChromeClient start(String... held) {
        var webView = new android.content.pm.PackageInfo();
        webView.packageName = webView.versionName = "120";
        org.robolectric.shadows.ShadowWebView.setCurrentWebViewPackage(webView);
        // Grants stay with the application across calls, so a second start in one test keeps the
        // earlier permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(held);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return shadowOf(activity.getBridge().getWebView()).getWebChromeClient();
    }

    @Test
    public void startLoadsTheAppPage() {
        // The chrome client's class is nested in MainActivity, so the activity installs its own
        // client.
        assertSame(MainActivity.class, start().getClass().getEnclosingClass());
        assertEquals("https://localhost", activity.getBridge().getWebView().getUrl());
    }

    @Test
    public void startAsksForMicrophoneAndCameraUnlessBothAreHeld() {
        start(RECORD_AUDIO);
        var asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(new String[] {RECORD_AUDIO, CAMERA}, asked.requestedPermissions);
        // RECORD_AUDIO is still held from the first call, so both are now held and no request is
        // made.
        start(CAMERA);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void pageMediaIsGrantedWhenBothAreHeldElseCapacitorAsks() {
        var client = start(RECORD_AUDIO, CAMERA);
        client.onPermissionRequest(request);
        assertEquals(2, granted.length);
        // With CAMERA gone, each media request opens a dialog instead of granting at once.
        shadowOf(activity.getApplication()).denyPermissions(CAMERA);
        for (int audio : new int[] {PERMISSION_DENIED, PERMISSION_GRANTED}) {
            client.onPermissionRequest(request);
            var dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertArrayEquals(new String[] {CAMERA, MODIFY_AUDIO_SETTINGS, RECORD_AUDIO}, dialog.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES));
            shadowOf(activity).receiveResult(dialog, RESULT_OK, new Intent(dialog)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PERMISSION_GRANTED, audio, PERMISSION_GRANTED}));
            // The page gets both resources only if every dialog result is granted; a denied audio
            // result leads to deny.
            assertEquals(audio == PERMISSION_GRANTED ? 2 : 0, granted.length);
        }
    }
}
