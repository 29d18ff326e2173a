/*
 * Builds a floating speed-control panel and passes the chosen speed to the hook engine. The coarse
 * row (minus, seek bar, plus) holds baseSpeed in 0.5 steps, and the fine row holds fineTune in
 * 0.01 steps. The buttons only move their seek bar, and the listener attached to that bar receives
 * the progress change. applySpeed combines both values into speed and refreshes the texts. The
 * toggle button flips accelerating, refreshes the hook type from the top Activity, and starts the
 * backend chosen by hookType. While accelerating, each applySpeed call sends the new speed the
 * same way.
 */
package app.speed;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirezo.core.ToolkitInit;
import com.mirezo.speed.SpeedNative;

import util.Logger;
import util.Settings;

import java.util.Locale;

/**
 * 加速度控制面板 —— 支持粗调 + 微调
 * 粗调：0.5 步进 (-0.5x / +0.5x)，SeekBar 0.0-最大速度
 * 微调：0.01 精度，SeekBar 0-99 映射到 0.00-0.99 偏移
 * 实际速度 = min(粗调值 + 微调偏移, 最大速度)
 */
public final class SpeedPanel extends LinearLayout {

    // 粗调速度（基数速度）
    public float baseSpeed = 1.0f;
    // 微调偏移（0.00 ~ 0.99）
    public float fineTune = 0.0f;
    // 最终实际速度 = min(baseSpeed + fineTune, 最大速度)
    public float speed = 1.0f;
    /**
     * Upper bound for the coarse seek bar range and for the final speed. The constructor replaces
     * it with its argument before any view is built.
     */
    public float maxSpeed = 10.0f;

    /**
     * These are filled in by buildViews. applySpeed writes speedText without a null check.
     */
    public TextView speedText;
    public TextView statusText;
    public Button toggleButton;
    public SeekBar speedSeekBar;
    public SeekBar fineTuneSeekBar;
    public TextView fineTuneText;

    /**
     * Only while this is true does applySpeed push a new value to HookConfig. Otherwise the value
     * is only shown and is read when acceleration starts.
     */
    public boolean accelerating = false;

    /**
     * maxSpeed is stored before buildViews so the coarse seek bar's range is computed from it.
     * Padding and corner radius go through dpToPx, so the panel keeps its size across screen
     * densities.
     */
    public SpeedPanel(float maxSpeed, Activity activity) {
        super(activity);
        this.maxSpeed = maxSpeed;
        setOrientation(VERTICAL);
        setPadding(dpToPx(12), dpToPx(8), dpToPx(12), dpToPx(8));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xD9000000);
        bg.setCornerRadius(dpToPx(12));
        setBackground(bg);

        buildViews(activity);
    }

    /**
     * Converts density-independent pixels to pixels using the display's metrics. The int cast
     * truncates, so 12.5dp at a density of 2.75 is 34.375 and becomes 34.
     */
    public final int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Adds the children top to bottom in this order: speed text, coarse row, fine-tune text, fine
     * row, toggle button, status text and warning. It ends with applySpeed, which writes the
     * initial texts from the field defaults.
     */
    public final void buildViews(Activity activity) {
        // 速度显示
        speedText = new TextView(activity);
        speedText.setText("速度: 1.0x");
        speedText.setTextColor(0xFFFFFFFF);
        speedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        speedText.setGravity(Gravity.CENTER);
        addView(speedText, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(28)));

        // 粗调 SeekBar + 加减按钮
        LinearLayout speedRow = new LinearLayout(activity);
        speedRow.setOrientation(HORIZONTAL);
        speedRow.setGravity(Gravity.CENTER_VERTICAL);

        Button btnMinus = createButton(activity, "−", 0x80808080);
        btnMinus.setOnClickListener(this::onSpeedDown);
        speedRow.addView(btnMinus, new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36)));

        speedSeekBar = new SeekBar(activity);
        // Each progress step is 0.5x, so maxSpeed 10 gives a max of 20. A fractional maxSpeed is
        // truncated, so 2.3 gives 4, which is 2.0x.
        speedSeekBar.setMax((int)(maxSpeed * 2)); // 0.5 精度粗调
        // Progress 2 matches the baseSpeed default of 1.0. It is set before the listener is
        // attached below.
        speedSeekBar.setProgress(2); // 默认 1.0x
        LinearLayout.LayoutParams seekParams = new LinearLayout.LayoutParams(0, dpToPx(28), 1);
        seekParams.setMargins(dpToPx(8), 0, dpToPx(8), 0);
        speedSeekBar.setOnSeekBarChangeListener(new SeekBarSpeedListener(this));
        speedRow.addView(speedSeekBar, seekParams);

        Button btnPlus = createButton(activity, "＋", 0x80808080);
        btnPlus.setOnClickListener(this::onSpeedUp);
        speedRow.addView(btnPlus, new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36)));

        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40));
        rowParams.topMargin = dpToPx(4);
        addView(speedRow, rowParams);

        // 微调显示 + 微调 SeekBar
        fineTuneText = new TextView(activity);
        fineTuneText.setText("微调: +0.00x");
        fineTuneText.setTextColor(0xCCFFFFFF);
        fineTuneText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        fineTuneText.setGravity(Gravity.CENTER);
        LayoutParams fineParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(22));
        fineParams.topMargin = dpToPx(2);
        addView(fineTuneText, fineParams);

        // 微调 SeekBar + 加减按钮
        LinearLayout fineRow = new LinearLayout(activity);
        fineRow.setOrientation(HORIZONTAL);
        fineRow.setGravity(Gravity.CENTER_VERTICAL);

        Button btnFineMinus = createButton(activity, "−", 0x806699CC);
        btnFineMinus.setOnClickListener(this::onFineTuneDown);
        fineRow.addView(btnFineMinus, new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36)));

        fineTuneSeekBar = new SeekBar(activity);
        fineTuneSeekBar.setMax(99); // 0-99 对应 0.00-0.99
        fineTuneSeekBar.setProgress(0);
        LinearLayout.LayoutParams fineSeekParams = new LinearLayout.LayoutParams(0, dpToPx(28), 1);
        fineSeekParams.setMargins(dpToPx(8), 0, dpToPx(8), 0);
        fineTuneSeekBar.setOnSeekBarChangeListener(new SeekBarScaleListener(this));
        fineRow.addView(fineTuneSeekBar, fineSeekParams);

        Button btnFinePlus = createButton(activity, "＋", 0x806699CC);
        btnFinePlus.setOnClickListener(this::onFineTuneUp);
        fineRow.addView(btnFinePlus, new LinearLayout.LayoutParams(dpToPx(36), dpToPx(36)));

        addView(fineRow, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40)));

        // 加速按钮
        toggleButton = new Button(activity);
        toggleButton.setText("▶ 开始加速");
        toggleButton.setTextColor(0xFFFFFFFF);
        toggleButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // The button is green while idle. toggleAcceleration restyles it red on start and green
        // again on stop.
        styleButton(toggleButton, 0xFF33CC66);
        toggleButton.setOnClickListener(this::toggleAcceleration);
        LayoutParams toggleParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(38));
        toggleParams.topMargin = dpToPx(6);
        addView(toggleButton, toggleParams);

        // 状态
        statusText = new TextView(activity);
        statusText.setText("未加速");
        statusText.setTextColor(0x99FFFFFF);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        statusText.setGravity(Gravity.CENTER);
        LayoutParams statusParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(20));
        statusParams.topMargin = dpToPx(2);
        addView(statusText, statusParams);

        // 警告
        TextView warningText = new TextView(activity);
        warningText.setText("⚠ 本加速建议对单机游戏使用\n其他游戏会有违反游戏规则的风险，请玩家自行承担结果");
        warningText.setTextColor(0xFFFFAA33);
        warningText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        warningText.setGravity(Gravity.CENTER);
        warningText.setLineSpacing(dpToPx(3), 1.0f);
        // 最少显示三行
        warningText.setMinLines(3);
        warningText.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
        warningText.setVisibility(VISIBLE);
        GradientDrawable warnBg = new GradientDrawable();
        warnBg.setColor(0x40FF9900);
        warnBg.setCornerRadius(dpToPx(8));
        warnBg.setStroke(dpToPx(2), 0x99FFAA33);
        warningText.setBackground(warnBg);
        LayoutParams warnParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        warnParams.topMargin = dpToPx(10);
        warnParams.bottomMargin = dpToPx(4);
        addView(warningText, warnParams);

        // accelerating is still false here, so this only fills speedText and fineTuneText from
        // baseSpeed 1.0 and fineTune 0.0, showing 1.00x.
        applySpeed();
    }

    /**
     * Static because it uses no panel state. It makes a round button with white text and no
     * padding, so a one-character label fits inside the 36dp square it is given.
     */
    public static Button createButton(Activity activity, String text, int bg) {
        Button b = new Button(activity);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        b.setPadding(0, 0, 0, 0);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(bg);
        b.setBackground(d);
        return b;
    }

    /**
     * Replaces the whole background with a new rounded rectangle. This is how the toggle button
     * switches between its start and stop colours.
     */
    public final void styleButton(Button btn, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dpToPx(8));
        btn.setBackground(d);
    }

    // ---- 回调 ----

    private void onSpeedUp(View v) {
        // Clamps to 0.5..maxSpeed, so the buttons never reach progress 0 even though dragging the
        // bar can. With maxSpeed 10, 10.0 plus 0.5 falls back to 10.0 and progress stays 20. This
        // method does not call applySpeed itself.
        baseSpeed += 0.5f;
        baseSpeed = Math.max(0.5f, Math.min(baseSpeed, maxSpeed));
        speedSeekBar.setProgress((int)(baseSpeed * 2));
    }

    private void onSpeedDown(View v) {
        // Same clamp as onSpeedUp. From 0.5, the result 0.0 is raised back to 0.5 and progress is
        // set to 1.
        baseSpeed -= 0.5f;
        baseSpeed = Math.max(0.5f, Math.min(baseSpeed, maxSpeed));
        speedSeekBar.setProgress((int)(baseSpeed * 2));
    }

    private void onFineTuneUp(View v) {
        // Repeated float steps drift, so the value is clamped to 0.00..0.99 and rounded, not
        // truncated, to a progress of 0..99. For example, 0.99 plus 0.01 is clamped back to 0.99,
        // which is progress 99.
        fineTune += 0.01f;
        fineTune = Math.max(0.0f, Math.min(fineTune, 0.99f));
        fineTuneSeekBar.setProgress(Math.round(fineTune * 100));
    }

    private void onFineTuneDown(View v) {
        // From 0.00 a step down gives -0.01, which is clamped to 0.0, progress 0.
        fineTune -= 0.01f;
        fineTune = Math.max(0.0f, Math.min(fineTune, 0.99f));
        fineTuneSeekBar.setProgress(Math.round(fineTune * 100));
    }

    /**
     * Computes speed as baseSpeed plus fineTune, capped at maxSpeed. For example, 9.5 + 0.8 with
     * maxSpeed 10 gives 10.00x. Texts use Locale.US so the decimal separator is a dot. speedText
     * is used unchecked, so buildViews must have run first.
     */
    public final void applySpeed() {
        speed = Math.min(baseSpeed + fineTune, maxSpeed);
        speedText.setText(String.format(Locale.US, "速度: %.2fx", speed));
        if (fineTuneText != null) {
            fineTuneText.setText(String.format(Locale.US, "微调: +%.2fx", fineTune));
        }
        if (statusText != null && accelerating) {
            statusText.setText(String.format(Locale.US, "加速中 %.2fx", speed));
        }
        if (accelerating) {
            // 同步新速度到加速引擎
            HookConfig engine = HookConfig.getInstance();
            float newSpeed = speed;
            Logger.log("SpeedEngine", "setSpeed speed=" + newSpeed + ", accelerating=" + engine.running + ", hookType=" + engine.hookType);
            // The speed is stored on the engine even when the engine itself is not accelerating.
            // Only the hook dispatch below depends on engine.running.
            engine.currentSpeed = newSpeed;
            if (engine.running) {
                int hookType = engine.hookType;
                // hookType selects the backend. Type 8 goes to SpeedController, type 1 to the
                // lazily created SpeedHook plus a native scale task, and any other type to
                // SpeedNative directly.
                if (hookType == 8) {
                    SpeedController.INSTANCE.setSpeed(newSpeed, true);
                } else if (hookType == 1) {
                    if (SpeedHook.instance == null) {
                        SpeedHook.instance = new SpeedHook();
                    }
                    SpeedHook.instance.setSpeed(newSpeed, true);
                    // For type 1 the native update is queued on SpeedNative's executor rather than
                    // run here, so it may finish after this method returns.
                    SpeedNative speedNative = SpeedNative.getInstance();
                    speedNative.executor.execute(new SpeedScaleTask(speedNative, newSpeed));
                } else {
                    // All other hook types set the native speed synchronously. Types 5, 6 and 7
                    // also drive the lazily created WebViewHook.
                    SpeedNative.getInstance().setSpeed(newSpeed);
                    int currentType = engine.hookType;
                    if (currentType == 5 || currentType == 6 || currentType == 7) {
                        if (engine.controller == null) {
                            engine.controller = new WebViewHook();
                        }
                        engine.controller.setSpeed(newSpeed, true);
                    }
                }
            }
        }
    }

    /**
     * accelerating is flipped first, and later applySpeed calls read it to decide whether to send
     * speed to the engine. Starting refreshes the hook type, stores speed on HookConfig, marks it
     * running and starts the backend.
     */
    private void toggleAcceleration(View v) {
        accelerating = !accelerating;
        Logger.log("SpeedPanel", "toggleAcceleration accelerating=" + accelerating + ", speed=" + speed);
        if (accelerating) {
            // 启动加速引擎
            HookConfig engine = HookConfig.getInstance();
            float newSpeed = speed;
            Logger.log("SpeedEngine", "startSpeed speed=" + newSpeed + ", hookType=" + engine.hookType);
            // 按顶层 Activity 判断是否需要切换 hook 类型
            try {
                Activity topActivity = ToolkitInit.getTopActivity();
                if (topActivity == null) {
                    Logger.warn("SpeedEngine", "refreshHookByTopActivityIfNeeded top activity null");
                } else {
                    int detectedType = HookConfig.detectHookType(topActivity);
                    int currentType = engine.hookType;
                    // && binds tighter than ||. The hook is reapplied when the detected type
                    // differs, or when forcedHookType is 0 and the current type is 7 or 0.
                    if (detectedType != currentType || Settings.config.forcedHookType == 0 && (currentType == 7 || currentType == 0)) {
                        engine.installHook(topActivity, detectedType, "refreshHookByTopActivityIfNeeded");
                    }
                }
            } catch (Throwable t) {
                Logger.log("SpeedEngine", "refreshHookByTopActivityIfNeeded failed", t);
            }
            // These are set after the refresh. hookType is re-read below because installHook may
            // have changed it.
            engine.currentSpeed = newSpeed;
            engine.running = true;
            int hookType = engine.hookType;
            if (hookType == 8) {
                SpeedController.INSTANCE.setSpeed(newSpeed, true);
            } else if (hookType == 1) {
                if (SpeedHook.instance == null) {
                    SpeedHook.instance = new SpeedHook();
                }
                SpeedHook.instance.setSpeed(newSpeed, true);
                SpeedNative speedNative = SpeedNative.getInstance();
                speedNative.executor.execute(new SpeedScaleTask(speedNative, newSpeed));
                // Type 1 queues an enable task after the scale task on the same executor.
                // applySpeed only queues the scale task.
                speedNative.executor.execute(new SpeedToggleTask(speedNative, true));
            } else {
                // Other types set the speed and then enable it synchronously. As in applySpeed,
                // the WebViewHook for types 5, 6 and 7 is created on first use.
                SpeedNative.getInstance().setSpeed(newSpeed);
                SpeedNative.getInstance().setEnabled(true);
                int currentType = engine.hookType;
                if (currentType == 5 || currentType == 6 || currentType == 7) {
                    if (engine.controller == null) {
                        engine.controller = new WebViewHook();
                    }
                    engine.controller.setSpeed(newSpeed, true);
                }
            }
            toggleButton.setText("■ 停止加速");
            styleButton(toggleButton, 0xFFE64D4D);
            // Uses the same speed value that was sent to the engine above.
            statusText.setText(String.format(Locale.US, "加速中 %.2fx", speed));
        } else {
            // Engine shutdown is left entirely to stopSpeed. The panel only resets its button and
            // status text.
            HookConfig.getInstance().stopSpeed();
            toggleButton.setText("▶ 开始加速");
            styleButton(toggleButton, 0xFF33CC66);
            statusText.setText("未加速");
        }
    }
}
