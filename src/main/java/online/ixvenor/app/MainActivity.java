/*
 * Starts the Capacitor bridge, asks the user for microphone and camera access at launch, and
 * installs a WebView client that answers page media requests. Android permission state is read
 * again on each page request, so access granted after launch also counts.
 */
package online.ixvenor.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {

    private static final int MEDIA_PERMISSIONS_REQUEST = 1001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Request RECORD_AUDIO and CAMERA at runtime
        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        // One missing permission is enough to request both together.
        boolean needRequest = false;
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                needRequest = true;
                break;
            }
        }
        if (needRequest) {
            // The request is asynchronous: the user's answer arrives after onCreate returns.
            ActivityCompat.requestPermissions(this, perms, MEDIA_PERMISSIONS_REQUEST);
        }

        // Grant getUserMedia() permission requests from WebView
        getBridge().getWebView().setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Verify native Android permissions before granting to WebView.
                // Grant ALL requested resources if we have both permissions.
                boolean hasAudio = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                boolean hasCamera = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (hasAudio && hasCamera) {
                    // Passes back every resource the page requested, whatever its kind.
                    request.grant(request.getResources());
                } else {
                    // If either permission is missing, the bridge's default handler decides
                    // instead.
                    super.onPermissionRequest(request);
                }
            }
        });
    }
}
