package com.ralbenex.mp;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.InputGLSurfaceView;
import unnamed.StoragePathUtils;

/**
 * The launcher activity: it starts the service and shows the engine's GL surface, and it hosts
 * the surface's input.
 */
public class NeutronMPCore extends Activity implements SurfaceHost {
    /**
     * The activity on screen, or null; NeutronMPService.getCore hands it out.
     */
    public static NeutronMPCore current;

    public InputGLSurfaceView view;
    public int inputTypeFlags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        NeutronMP.startNeutronService(this, null, false);

        view = new InputGLSurfaceView(this, this);
        view.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                NeutronMP.UIOnDisplaySize(width, height, 0, 0);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                NeutronMP.APPRunOneFrame();
            }
        });
        setContentView(view);
        playViewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        playViewIntent(intent);
    }

    public void playViewIntent(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            NeutronMP.COREOnPlayFile(StoragePathUtils.getIntentPath(intent), 0);
        }
    }

    @Override
    protected void onDestroy() {
        view.releaseResources();
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    @Override
    public NeutronMPCore getController() {
        return this;
    }

    public int getInputTypeFlags() {
        return inputTypeFlags;
    }

    @Override
    public void onPointerEvent(int button, int action, float pressure, float x, float y, boolean flag) {
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                NeutronMP.INPOnTouchDown(button, x, y, pressure);
                break;
            case MotionEvent.ACTION_MOVE:
                NeutronMP.INPOnTouchMove(button, x, y, pressure);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                NeutronMP.INPOnTouchUp(button, x, y, pressure);
                break;
        }
    }

    /**
     * What the engine does not take sends the activity to the background.
     */
    @Override
    public void onBackButton() {
        if (!NeutronMP.UIOnBackButton()) {
            moveTaskToBack(true);
        }
    }

    @Override
    public void onBackPressed() {
        onBackButton();
    }

    public void showSoftKeyboard(boolean show, int type, String text) {
        inputTypeFlags = type;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.restartInput(view);
        if (show) {
            view.requestFocus();
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The engine gets the primary clip's text, or null when there is none.
     */
    public void requestClipboardData() {
        ClipData clip = ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        CharSequence text = (clip != null && clip.getItemCount() > 0) ? clip.getItemAt(0).getText() : null;
        NeutronMP.COREClipboardResult(text != null ? text.toString() : null);
    }

    public void interruptSleep() {
        view.requestRender();
    }

    /**
     * The engine's mode is the requested orientation; -1 is unspecified.
     */
    public void forceDisplayMode(int mode) {
        setRequestedOrientation(mode);
    }
}
