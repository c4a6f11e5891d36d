/*
 * Replaces DrawableInflater.inflateFromClass through a Robolectric shadow: the named class is
 * loaded by the class loader that loaded Drawable and built with its public no-argument
 * constructor. It applies only where a test configuration lists it as a shadow.
 */
package com.solrinix.vocabletrainerpro;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableInflater;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix for Robolectric: the support library's TintResources (every AppCompat screen's
 * resources) are built without a class loader, so drawables named by class, such as the progress
 * dialog's spinner, were looked up outside Robolectric's sandbox. This loads them inside it.
 */
@Implements(DrawableInflater.class)
public class SandboxDrawableInflater {

    @Implementation
    protected Drawable inflateFromClass(String className) {
        try {
            return Drawable.class.getClassLoader().loadClass(className).asSubclass(Drawable.class)
                    .getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing class or constructor becomes an IllegalStateException carrying the class
            // name, so the test error names the failing drawable.
            throw new IllegalStateException(className, e);
        }
    }
}
