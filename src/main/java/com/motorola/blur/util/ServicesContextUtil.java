/*
 * Gets the context through BlurServiceMother.getInstance(). It returns that object's application
 * context rather than a service or activity context.
 */
package com.motorola.blur.util;

import android.content.Context;

import com.motorola.blur.service.blur.BlurServiceMother;

/** The application context of the running services (BlurServiceMother). */
public class ServicesContextUtil {
    public static Context getApplicationContext() {
        return BlurServiceMother.getInstance().getApplicationContext();
    }
}
