package com.evdanor.auxiliummobilesolutions;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * TextureView that shrinks one dimension to keep a set width:height ratio.
 */
public class AutoFitTextureView extends TextureView {
    private int ratioWidth = 0;
    private int ratioHeight = 0;
    private boolean ratioSet = false;

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // A zero in either ratio value means no ratio is set, so the view takes the full measured
        // size.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Example: 1080x1920 space with ratio 3:4 gives 1080 < 1440, so the height becomes
            // 1080*4/3 = 1440.
            if (width < height * ratioWidth / ratioHeight) {
                // Width limits the size
                int forcedHeight = width * ratioHeight / ratioWidth;
                setMeasuredDimension(width, forcedHeight);
            } else {
                // Height limits the size
                int forcedWidth = height * ratioWidth / ratioHeight;
                setMeasuredDimension(forcedWidth, height);
            }
        }
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the proportion matters, so 3,4 and 600,800 give the same layout; zero disables the
     * ratio.
     */
    public void setAspectRatio(int width, int height){
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }
}
