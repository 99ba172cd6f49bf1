package mx.talvemex.TaxiGtoUsuario.Objetos;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that reports the opening and closing of its dropdown through OnSpinnerEventsListener.
 */
public class SpinnerPersonalizado extends AppCompatSpinner {
    public interface OnSpinnerEventsListener {
        void onSpinnerOpened(Spinner spinner);
        void onSpinnerClosed(Spinner spinner);
    }
    private OnSpinnerEventsListener mListener;
    private boolean mOpenInitiated = false;
    public SpinnerPersonalizado(Context context) {
        super(context);
    }
    public SpinnerPersonalizado(Context context, int mode) {
        super(context, mode);
    }
    public SpinnerPersonalizado(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SpinnerPersonalizado(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public SpinnerPersonalizado(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }
    /**
     * Every click counts as an open. The listener is notified before super shows the popup.
     */
    @Override
    public boolean performClick() {
        // register that the Spinner was opened so we have a status
        // indicator for the activity(which may lose focus for some other
        // reasons)
        mOpenInitiated = true;
        if (mListener != null) {
            mListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }
    public void setSpinnerEventsListener(
            OnSpinnerEventsListener onSpinnerEventsListener) {
        mListener = onSpinnerEventsListener;
    }
    /**
     * Propagate the closed Spinner event to the listener from outside.
     */
    public void performClosedEvent() {
        // Clearing the flag first means a later focus gain does not report the same close twice.
        mOpenInitiated = false;
        if (mListener != null) {
            mListener.onSpinnerClosed(this);
        }
    }
    /**
     * A boolean flag indicating that the Spinner triggered an open event.
     *
     * @return true for opened Spinner
     */
    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }
    /**
     * Closing is inferred: regaining window focus after an open is taken to mean the popup was
     * dismissed. A focus gain with no prior open fires nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasBeenOpened() && hasFocus) {
            performClosedEvent();
        }
    }
}
