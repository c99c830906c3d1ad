// Stand-in for cc.cloudist.acplibrary.ACProgressFlower (ACProgressLite progress dialog library).
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * A small dark rounded box with a spinning progress wheel.
 */
public class ACProgressFlower extends Dialog {

    private ACProgressFlower(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable box = new GradientDrawable();
        box.setColor(0xCC000000);
        box.setCornerRadius(8 * density);
        ProgressBar wheel = new ProgressBar(context);
        wheel.setIndeterminate(true);
        int padding = (int) (20 * density);
        wheel.setPadding(padding, padding, padding, padding);
        wheel.setBackground(box);
        setContentView(wheel);
    }

    /**
     * Takes only a context, whereas the library's builder also sets direction, theme color, text
     * and fade color.
     */
    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(context);
        }
    }
}
