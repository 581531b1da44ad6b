package com.liyi.viewer;

/** STAND-IN for the image viewer library's ViewData: where an image stands on the screen. */
public class ViewData {
    private float targetX;
    private float targetY;
    private float targetWidth;
    private float targetHeight;

    public void setTargetX(float targetX) {
        this.targetX = targetX;
    }

    public void setTargetY(float targetY) {
        this.targetY = targetY;
    }

    public void setTargetWidth(float targetWidth) {
        this.targetWidth = targetWidth;
    }

    public void setTargetHeight(float targetHeight) {
        this.targetHeight = targetHeight;
    }

    public float getTargetHeight() {
        return targetHeight;
    }
}
