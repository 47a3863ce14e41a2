package ch.landerel.carsharing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.util.Log;

import ch.landerel.carsharing.models.Vendor;

/**
 * Applies a vendor theme whose style name is built from the vendor's primary colour (or the one
 * set by setNewThemeColor), snapped so that only a fixed set of styles is needed.
 */
public class ThemeColors {


    private static final String NAME = "ThemeColors";
    private static final String KEY = "color";

    @ColorInt
    public int color;

    public ThemeColors(Context context) {
        // primaryColor must be "#RRGGBB". Dropping the '#' leaves six hex digits, and a shorter
        // string or a non-hex digit throws.
        String color = Vendor.getInstance(context).getConfig().style.color.primaryColor.substring(1);
        int red = Integer.parseInt(color.substring(0,2), 16);
        int green = Integer.parseInt(color.substring(2,4), 16);
        int blue = Integer.parseInt(color.substring(4,6), 16);
        // Color.rgb sets alpha to 0xff, so the hex string is always 8 digits; dropping two leaves
        // RRGGBB. Example: #C8A0FF becomes 200,160,255, then 195,150,255, so the theme is
        // "T_c396ff".
        String stepColor = Integer.toHexString(colorStep(red, green,blue)).substring(2);
        // A colour set by setNewThemeColor takes the place of the vendor's.
        stepColor = context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(KEY, stepColor);
        Log.wtf("COLOR", "color "+stepColor);

        // Theme styles are named "T_" followed by the stepped RGB hex value
        context.setTheme( context.getResources().getIdentifier("T_"+stepColor, "style", context.getPackageName() ) );
    }
    public static void setNewThemeColor(Activity activity, String color) {
        color = color.substring(1);
        int red = Integer.parseInt(color.substring(0,2), 16);
        int green = Integer.parseInt(color.substring(2,4), 16);
        int blue = Integer.parseInt(color.substring(4,6), 16);
        setNewThemeColor(activity, red, green,blue);
    }

    public static void setNewThemeColor(Activity activity, int red, int green, int blue) {
        String stepColor = Integer.toHexString(colorStep(red, green,blue)).substring(2);
        // Stored for the constructor, which the recreated activity runs.
        activity.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(KEY, stepColor).apply();
        activity.recreate();
    }

    // Snaps each channel down to a multiple of 15
    private static int colorStep( int red, int green, int blue )
    {
        // Integer division runs before Math.round, so each channel is floored. For example, 200/15
        // = 13, which gives 195.
        red = Math.round(red/15)*15;
        green = Math.round(green/15)*15;
        blue = Math.round(blue/15)*15;
        return Color.rgb(red,green,blue);
    }


}
