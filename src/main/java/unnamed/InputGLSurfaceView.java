/*
 * Routes input from a GL surface to a weakly held SurfaceHost. Touches and mouse buttons go to
 * onPointerEvent, vertical wheel scrolls go to NeutronMP, and soft-keyboard sessions take their
 * input type from the host's controller. After releaseResources drops the host, these handlers
 * return null or false.
 */
package unnamed;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.SurfaceHost;

import java.lang.ref.WeakReference;

public class InputGLSurfaceView extends GLSurfaceView {
    /**
     * Kept weak so the view does not keep the host alive; releaseResources sets it to null, so
     * handlers check both the field and its referent.
     */
    public WeakReference<SurfaceHost> engineRef;

    public InputGLSurfaceView(Context context, SurfaceHost engine) {
        super(context);
        engineRef = new WeakReference<>(engine);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if (engineRef == null) return null;

        SurfaceHost engine = engineRef.get();
        if (engine == null) return null;

        // Passing false makes this a non-editor connection, so text from the keyboard reaches the
        // view as key events rather than through an editable buffer.
        BaseInputConnection inputConnection = new BaseInputConnection(this, false);

        outAttrs.actionLabel = null;
        outAttrs.inputType = NeutronMP.mapPlatformFlags(engine.getController().getInputTypeFlags());
        outAttrs.imeOptions = NeutronMP.getServiceFlags();

        return inputConnection;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only pointer-class scrolls are consumed; the axis value is truncated to int, so 1.0
        // sends 1 while a fractional 0.5 sends 0.
        if (((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) && event.getAction() == MotionEvent.ACTION_SCROLL) {
            NeutronMP.INPOnMouseWheel((int) event.getAxisValue(MotionEvent.AXIS_VSCROLL));

            return true;
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true lets a soft keyboard attach, which leads to onCreateInputConnection.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (engineRef == null) return false;

        SurfaceHost engine = engineRef.get();
        if (engine == null) return false;

        int action = event.getAction();
        int buttonID = 0;

        // With several fingers down, only events whose action index is 0 are forwarded, as button
        // 0 with the first pointer's coordinates; other pointer changes are consumed.
        if (event.getPointerCount() > 1) {
            if (event.getActionIndex() != 0) return true;

            engine.onPointerEvent(0, action, event.getPressure(0), event.getX(0), event.getY(0), true);
        } else {
            if (NeutronMP.isAtLeastApi14()) {
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
                    int buttonState = event.getButtonState();

                    switch (buttonState) {
                        case MotionEvent.BUTTON_PRIMARY: {
                            buttonID = 1;

                            break;
                        }

                        case MotionEvent.BUTTON_SECONDARY: {
                            buttonID = 3;

                            break;
                        }

                        case MotionEvent.BUTTON_TERTIARY: {
                            buttonID = 2;

                            break;
                        }

                        case MotionEvent.BUTTON_BACK: {
                            // onBackButton fires once on press, and both press and release return
                            // before any pointer event is sent.
                            if (action == MotionEvent.ACTION_DOWN) {
                                engine.onBackButton();
                            }

                            return true;
                        }

                        case MotionEvent.BUTTON_STYLUS_SECONDARY: {
                            buttonID = 3;

                            break;
                        }
                    }
                }
            }

            engine.onPointerEvent(buttonID, action, event.getPressure(), event.getX(), event.getY(), true);
        }

        return true;
    }

    public void releaseResources() {
        if (engineRef != null) {
            engineRef.clear();
            engineRef = null;
        }

        if (NeutronMP.isAtLeastApi14()) {
            releaseSurface();
        }
    }

    public void releaseSurface() {
        Surface surface = getHolder().getSurface();
        if (surface != null) surface.release();
    }
}
