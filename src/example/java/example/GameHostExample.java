package example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.speed.HookConfig;
import app.speed.SpeedPanel;

import com.lefengwan.sdk.LefengwanSDK;
import com.mirezo.core.ToolkitInit;
import com.valnonor.sdk.util.UConstants;
import com.weltania.android.platform.LeFengWanChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the game's part, under Robolectric: a web game's activity starts the toolkit, drives the
 * channel and opens an SDK window. Run it with: mvn test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {

    public static class WebGameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new WebView(this));
            // This follows setContentView because init adds the SpeedPanel with addContentView,
            // after the WebView, and sets the top activity.
            ToolkitInit.init(this);
        }
    }

    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(WebGameActivity.class).setup().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        // Index 1 relies on that order: the WebView from setContentView is child 0, and the panel
        // added by init is child 1.
        SpeedPanel panel = (SpeedPanel) content.getChildAt(1);
        System.out.println("hook type: " + HookConfig.getInstance().hookType);
        System.out.println("panel: " + panel.speedText.getText() + " / " + panel.statusText.getText());

        LefengwanSDK.account = "10001";
        LeFengWanChannel channel = new LeFengWanChannel();
        channel.init(game, "cps", "platform");
        channel.login();
        System.out.println("channel: " + channel.getState());

        new ExampleWindow(game);
        System.out.println("example window added: " + UConstants.windows.size() + " open");
    }
}
