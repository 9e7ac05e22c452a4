/*
 * Shows the front camera's preview in a 240 by 320 overlay window at the top end corner. show
 * opens the first front camera that opens, unless one is already held, and adds this view to the
 * window manager. Once the surface exists, surfaceCreated points the camera's preview at it and
 * starts it. dismiss stops the preview and removes the window but keeps the camera, so a later
 * show reuses it, while release frees the camera so the next show searches again.
 */
package com.tencent.litelivesdk;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;

/**
 * A small overlay window over other apps that shows the front camera's preview while the screen
 * is pushed.
 */
public class FloatingCameraView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = FloatingCameraView.class.getName();
    private final WindowManager mWindowManager;
    private Camera mCamera;

    public FloatingCameraView(Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Registers for its own surface events; the preview can only start once the window has
        // given the view a surface.
        getHolder().addCallback(this);
    }

    /**
     * Adds the window and returns true, or returns false, adding nothing, when no front camera
     * opens.
     */
    public boolean show() {
        if (mCamera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The search stops at the first front camera that opens; one that throws on open is
            // logged and the search goes on to the next index.
            for (int i = 0; i < Camera.getNumberOfCameras() && mCamera == null; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        mCamera = Camera.open(i);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "front camera does not open", e);
                    }
                }
            }
            if (mCamera == null) {
                return false;
            }
        }
        // From API 26 on, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // Not focusable, so key input stays with whatever window is underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(240, 320, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        mWindowManager.addView(this, params);
        return true;
    }

    public void dismiss() {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        mWindowManager.removeView(this);
    }

    public void release() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // mCamera is set here because show only adds the view after a camera opened; an
            // IOException leaves the window without a preview.
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "no preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
