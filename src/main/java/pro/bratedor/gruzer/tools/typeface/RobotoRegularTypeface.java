/*
 * Creates the Roboto-Regular.ttf typeface from assets on the first get() and returns that same
 * cached instance on every later call.
 */
package pro.bratedor.gruzer.tools.typeface;

import android.graphics.Typeface;

import pro.bratedor.gruzer.app.GApp;

public class RobotoRegularTypeface {

    private static Typeface typeface = null;

    public static Typeface get() {

        if (typeface == null) {
            typeface = Typeface.createFromAsset(GApp.getApp().getAssets(), "Roboto-Regular.ttf");
        }

        return typeface;
    }
}
