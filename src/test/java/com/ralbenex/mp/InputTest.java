package com.ralbenex.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import org.junit.Test;

import unnamed.InputGLSurfaceView;

public class InputTest extends AppTestBase {
    static MotionEvent event(int action, int buttonState, int source, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].setAxisValue(MotionEvent.AXIS_VSCROLL, -1);
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, buttonState, 1, 1, 0, 0, source, 0);
    }

    @Test
    public void touchWheelAndBackReachTheEngine() throws Exception {
        NeutronMPCore core = start();
        clearTrace();
        InputGLSurfaceView view = core.view;
        int touch = InputDevice.SOURCE_TOUCHSCREEN;
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 0, touch, 10, 20));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, touch, 30, 40));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 0, touch, 30, 40));
        view.onTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0,
                touch, 1, 2, 3, 4));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 0, touch, 5, 6, 7, 8));
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_SECONDARY, InputDevice.SOURCE_MOUSE, 9, 9));
        view.onGenericMotionEvent(event(MotionEvent.ACTION_SCROLL, 0, InputDevice.SOURCE_MOUSE, 9, 9));
        assertEquals("INPOnTouchDown 0 10 20 1\nINPOnTouchMove 0 30 40 1\nINPOnTouchUp 0 30 40 1\n"
                + "INPOnTouchMove 0 5 6 1\nINPOnTouchDown 3 9 9 1\nINPOnMouseWheel -1\n", trace());

        clearTrace();
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.BUTTON_BACK, InputDevice.SOURCE_MOUSE, 9, 9));
        assertEquals("UIOnBackButton\n", trace());
        assertTrue(shadowOf(core).isTaskMovedToBack());
        core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        core.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("UIOnBackButton\nUIOnBackButton\n", trace());
    }

    @Test
    public void keyboardClipboardSleepAndDisplayMode() throws Exception {
        NeutronMPCore core = start();
        clearTrace();
        InputMethodManager imm = (InputMethodManager) core.getSystemService(Context.INPUT_METHOD_SERVICE);
        NeutronMP.onShowSoftKeyboard(true, 1, "");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        EditorInfo info = new EditorInfo();
        core.view.onCreateInputConnection(info);
        assertEquals(12290, info.inputType);
        assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI, info.imeOptions);
        NeutronMP.onShowSoftKeyboard(false, 0, "");
        assertFalse(shadowOf(imm).isSoftInputVisible());

        ClipboardManager clipboard = (ClipboardManager) core.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "hello"));
        assertNull(NeutronMP.onGetClipboardData());
        clipboard.clearPrimaryClip();
        NeutronMP.onGetClipboardData();
        assertEquals("COREClipboardResult hello\nCOREClipboardResult null\n", trace());

        NeutronMP.onSleepInterrupt();
        NeutronMP.onForceDisplayMode(0);
        assertEquals(0, core.getRequestedOrientation());
        NeutronMP.onForceDisplayMode(-1);
        assertEquals(-1, core.getRequestedOrientation());

        core.view.releaseResources();
        assertNull(core.view.onCreateInputConnection(new EditorInfo()));
    }

    @Test
    public void fileOpenedFromAnotherAppIsPlayed() throws Exception {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Music/a.mp3")));
        activity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("content://media/external/audio/media/5")));
        assertTrue(trace().contains("COREOnPlayFile /sdcard/Music/a.mp3 0\n"));
        assertTrue(trace().endsWith("COREOnPlayFile content://media/external/audio/media/5 0\n"));
    }
}
