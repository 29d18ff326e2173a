/*
 * Drives a speed panel attached to a freshly started game and checks its text labels and the
 * shared HookConfig. Games.reset() runs before each test so that static state such as HookConfig
 * does not carry over. The first test walks button presses and both seek bars up to and past their
 * limits. The second checks that the toggle button flips running and passes the current speed
 * through.
 */
package app.speed;

import static app.speed.Games.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpeedPanelTest {
    private SpeedPanel panel;

    @Before
    public void startGame() {
        Games.reset();
        panel = Games.panel(Games.start(Games.Game.class));
    }

    private String shown() {
        return panel.speedText.getText().toString();
    }

    @Test
    public void buttonsAndBarsSetTheShownSpeed() {
        // From 1.00x, each of these presses adds 0.50x, so two of them reach 2.00x; the toggle
        // test shows one press reaching 1.50x.
        press(panel, 1, 2);
        press(panel, 1, 2);
        assertEquals("速度: 2.00x", shown());
        press(panel, 3, 2);
        assertEquals("速度: 2.01x", shown());
        assertEquals("微调: +0.01x", panel.fineTuneText.getText().toString());
        press(panel, 1, 0);
        press(panel, 3, 0);
        assertEquals("速度: 1.50x", shown());
        // With a base of 1.50x, fine-tune progress 99 shows 2.49x, which is an offset of 0.99x on
        // top of the base.
        panel.fineTuneSeekBar.setProgress(99);
        assertEquals("速度: 2.49x", shown());
        // Progress 20 shows 10.00x even though the 0.99x fine offset is still set, and the press
        // after it leaves baseSpeed at 10.0, so 10x acts as an upper limit.
        panel.speedSeekBar.setProgress(20);
        assertEquals("速度: 10.00x", shown());
        press(panel, 1, 2);
        assertEquals(10.0f, panel.baseSpeed, 0f);
        // Progress 0 shows 1.49x with the same 0.99x offset, and a further press leaves it
        // unchanged, so the speed does not go lower from here.
        panel.speedSeekBar.setProgress(0);
        assertEquals("速度: 1.49x", shown());
        press(panel, 1, 0);
        assertEquals("速度: 1.49x", shown());
    }

    @Test
    public void toggleStartsAndStopsAcceleration() {
        panel.toggleButton.performClick();
        assertEquals("■ 停止加速", panel.toggleButton.getText().toString());
        assertTrue(HookConfig.getInstance().running);
        press(panel, 1, 2);
        assertEquals("加速中 1.50x", panel.statusText.getText().toString());
        assertEquals(1.5f, HookConfig.getInstance().currentSpeed, 0f);
        panel.toggleButton.performClick();
        assertEquals("▶ 开始加速", panel.toggleButton.getText().toString());
        assertEquals("未加速", panel.statusText.getText().toString());
        assertFalse(HookConfig.getInstance().running);
    }
}
