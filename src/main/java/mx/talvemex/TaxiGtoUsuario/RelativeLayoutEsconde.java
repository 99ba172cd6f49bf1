/*
 * Reports a probable soft keyboard opening or closing by watching the layout's height between
 * measure passes. A registered listener is called on every measure: onShown when the new height is
 * smaller than the last measured one, otherwise onHidden.
 */
package mx.talvemex.TaxiGtoUsuario;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class RelativeLayoutEsconde extends RelativeLayout {

    public RelativeLayoutEsconde(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutEsconde(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (onSoftKeyboardListener != null) {
            final int newSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);
            // Shrinking means the keyboard took space. Equal or larger heights, including the
            // first pass when the measured height is still zero, call onHidden, so callbacks
            // repeat.
            if (getMeasuredHeight() > newSpecSize) {
                onSoftKeyboardListener.onShown();
            } else {
                onSoftKeyboardListener.onHidden();
            }
        }

        // The check must run before this call, because afterwards getMeasuredHeight returns the
        // new height and the comparison would be lost.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private OnSoftKeyboardListener onSoftKeyboardListener;

    public interface OnSoftKeyboardListener {
        void onShown();

        void onHidden();
    }

    public final void setOnSoftKeyboardListener(final OnSoftKeyboardListener onSoftKeyboardListener) {
        this.onSoftKeyboardListener = onSoftKeyboardListener;
    }
}
