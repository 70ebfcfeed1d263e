/*
 * Converts dp to pixels by multiplying by the display density, e.g. 8dp at density 2.0 gives 16px.
 */
package pro.bratedor.gruzer.tools;

import pro.bratedor.gruzer.app.GApp;

public class PixelHelper {

    public static float dp2px(float dp) {
        float scale = GApp.getApp().getResources().getDisplayMetrics().density;
        return dp * scale;
    }

}
