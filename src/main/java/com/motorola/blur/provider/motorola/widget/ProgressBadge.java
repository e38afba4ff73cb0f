/*
 * Compound view that inflates progress_badge into itself and shows a text label beside an image.
 * Both come from the ProgressBadge XML attributes, and the image's drawable level is set to the
 * step number.
 */
package com.motorola.blur.provider.motorola.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.motorola.blur.service.blur.R;

public class ProgressBadge extends LinearLayout {

    private static final String TAG = ProgressBadge.class.getSimpleName();
    private Context mContext = null;
    private int mStep;
    private String mText;

    /**
     * When created from code, mStep stays 0 and mText stays null, so the badge shows no text and
     * image level 0.
     */
    public ProgressBadge(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ProgressBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBadge);

        // styleable indices: 0 = step, 1 = text
        mStep = a.getInt(0, 0);
        mText = a.getString(1);
        a.recycle();

        init();
    }

    private void init() {
        LayoutInflater.from(mContext).inflate(R.layout.progress_badge, this, true);

        TextView textView = (TextView) findViewById(R.id.progress_text);
        textView.setText(mText);

        ImageView imageView = (ImageView) findViewById(R.id.progress_image);
        // The step selects a drawable level, so different steps only look different if the image
        // drawable reacts to levels.
        imageView.setImageLevel(mStep);
    }
}
