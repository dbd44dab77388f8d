/*
 * Registers the overlay plugin before the bridge is built, then on a fresh launch points the web
 * view at the configured server's "/android" page.
 */
package app.melvavik.p03dae28353b6485a9b235a40f09397de;

import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(RobotOverlayPlugin.class);
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && bridge != null) {
            String server = bridge.getConfig().getServerUrl();
            if (server != null) {
                String androidUrl = Uri.parse(server).buildUpon().path("/android").build().toString();
                bridge.getWebView().loadUrl(androidUrl);
            }
        }
    }
}
