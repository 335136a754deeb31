package com.ralbenex.mp;

/**
 * What InputGLSurfaceView forwards its input to.
 */
public interface SurfaceHost {
    NeutronMPCore getController();

    void onPointerEvent(int button, int action, float pressure, float x, float y, boolean flag);

    void onBackButton();
}
