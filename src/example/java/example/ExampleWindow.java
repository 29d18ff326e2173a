package example;

import android.content.Context;

import com.valnonor.sdk.window.BaseWindow;

/**
 * An SDK panel as a caller of BaseWindow writes one: its layout is res/layout/example_window.xml.
 */
public class ExampleWindow extends BaseWindow {
    public ExampleWindow(Context context) {
        super(context);
    }

    @Override
    public void initViews() {
        setText2("tv_title", "示例窗口");
    }

    @Override
    public String getLayoutName() {
        // Must match the file name of res/layout/example_window.xml, the layout named in the class
        // comment.
        return "example_window";
    }
}
