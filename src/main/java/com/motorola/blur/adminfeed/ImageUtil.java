/*
 * Serves Html's image callbacks for a TextView. Each image gets an empty LevelListDrawable at
 * once, and a worker thread downloads and decodes the picture. The UI thread then installs the
 * picture and sets the text again, so the view measures the new size.
 */
package com.motorola.blur.adminfeed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.TextView;

import com.motorola.blur.util.Logger;

import java.io.InputStream;
import java.net.URL;

/**
 * Supplies the images of an HTML admin message. Each image is fetched from its url on a worker
 * thread; until then an empty placeholder stands in its place, and the text view is laid out
 * again once the picture is in.
 */
class ImageUtil implements Html.ImageGetter {
    private static final String TAG = "BlurAFNImage";

    private final TextView mTarget;
    private final Context mContext;

    ImageUtil(TextView target, Context ctx) {
        mTarget = target;
        mContext = ctx;
    }

    @Override
    public Drawable getDrawable(final String source) {
        // With no level added yet and zero bounds, the holder draws nothing and takes no space
        // until the bitmap arrives.
        final LevelListDrawable holder = new LevelListDrawable();
        // One new thread runs per image, because the download must stay off the UI thread, where
        // Android refuses network access by default.
        new Thread(new Runnable() {
            public void run() {
                InputStream in = null;
                try {
                    in = new URL(source).openStream();
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // A stream that does not decode leaves the placeholder empty for good.
                    if (bitmap != null) {
                        // The drawable and view changes go through post so that they run on the
                        // view's UI thread.
                        mTarget.post(new Runnable() {
                            public void run() {
                                Drawable d = new BitmapDrawable(mContext.getResources(), bitmap);
                                holder.addLevel(1, 1, d);
                                holder.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                                holder.setLevel(1);
                                // Setting the same text again makes the view lay out and measure
                                // its spans anew with the holder's new bounds.
                                mTarget.setText(mTarget.getText());
                            }
                        });
                    }
                } catch (Exception e) {
                    Logger.e(TAG, e, "Couldn't load image ", source);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }).start();
        return holder;
    }
}
