// Stand-in for the HeaderView library (rebus.header.view): drawer header showing the application's label.
package rebus.header.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class HeaderView extends FrameLayout {
    private final TextView label;

    public HeaderView(Context context) { this(context, null); }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        label.setId(android.R.id.title);
        label.setText(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
    }

    public void setTypeface(Typeface typeface) { label.setTypeface(typeface); }
}
