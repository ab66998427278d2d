/*
 * Draws a percentage bar and an optional percentage image over other apps as an application
 * overlay window. create adds the overlay view once and stores it in the application class's
 * static overlayView, destroy removes it, and updateBatteryBar shows or hides it according to the
 * "batterybar_view" setting. Drawing reads the static battery level and eleven "batterybar_*"
 * preferences, then chooses the colour, the bar length, the gravity and the text area layout.
 * Drawing does nothing while overlayView or battery is null, so both must exist before anything
 * appears.
 */
package jp.elnedor.battery_mix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BatteryBar {
    public static void create(Context context) {
        // An existing overlay is reused and only its visibility and drawing are refreshed, so
        // repeated calls never add a second window.
        View view = BatteryMixApplication.overlayView;
        if (view != null) {
            updateBatteryBar(context);
            return;
        }
        // Full-screen application-overlay params with a translucent format; the overlay never takes
        // focus or touches.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0, 0, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR, PixelFormat.TRANSLUCENT);
        try {
            // Without the overlay permission no view is inflated and overlayView stays null. The
            // update below still runs, but drawing then returns early.
            if (Settings.canDrawOverlays(context)) {
                BatteryMixApplication.overlayView = LayoutInflater.from(context).inflate(R.layout.overlay, null);
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).addView(BatteryMixApplication.overlayView, layoutParams);
            }
        } catch (SecurityException unused) {
            // If the window manager refuses the window, the field is cleared so that later calls
            // treat the overlay as absent.
            BatteryMixApplication.overlayView = null;
        }
        updateBatteryBar(context);
    }

    public static void destroy(Context context) {
        // Removal is attempted only while the permission is held; otherwise overlayView is left as
        // it is.
        if (Settings.canDrawOverlays(context)) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (BatteryMixApplication.overlayView != null) {
                try {
                    // removeView throws IllegalArgumentException when the view is not attached.
                    // That case is ignored and the field is still cleared.
                    windowManager.removeView(BatteryMixApplication.overlayView);
                } catch (IllegalArgumentException unused) {
                }
                BatteryMixApplication.overlayView = null;
            }
        }
    }

    public static void updateBatteryBar(Context context) {
        // The bar stays hidden unless "batterybar_view" has been saved as true.
        updateBatteryBar(context, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batterybar_view", false));
    }

    public static void updateBatteryBar(Context context, boolean visible) {
        if (visible) {
            showBatteryBar(context);
        } else {
            hideBatteryBar(context);
        }
    }

    public static void drawBatteryBar(final Context context) {
        // The work runs 100 ms later on the calling thread's looper, so the preferences and
        // battery level are read at that moment. A preference listener that calls this before its
        // new value is saved will therefore still see that value.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (BatteryMixApplication.overlayView == null || BatteryMixApplication.battery == null) {
                    return;
                }
                ImageView textView = (ImageView) BatteryMixApplication.overlayView.findViewById(R.id.batterybartext);
                LinearLayout marginLayout = (LinearLayout) BatteryMixApplication.overlayView.findViewById(R.id.batterybarmargin);
                ImageView barView = (ImageView) BatteryMixApplication.overlayView.findViewById(R.id.batterybarimage);
                // Numeric settings are stored as strings and parsed here. A non-numeric stored
                // value throws NumberFormatException inside the posted runnable.
                int barWidth = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_width", "3"));
                String position = PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_position", "top");
                boolean opposite = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batterybar_opposite", false);
                String color = PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_color", "auto");
                boolean chargeColorRed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batterybar_chargecolor_red", true);
                int barAlpha = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_alpha", "70"));
                boolean showText = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batterybar_text", true);
                String textPosition = PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_tposition", "auto");
                int textSize = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_tsize", "0"));
                boolean textResize = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("batterybar_tresize", true);
                int textAlpha = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("batterybar_talpha", "90"));
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                // Alpha settings are percentages scaled to 0–255, so the default 90 gives 229.
                if (showText) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setAlpha((textAlpha * 255) / 100);
                    Bitmap bitmap = null;
                    // The percentage images are consecutive resources starting at the "000" drawable
                    if (textSize == 7) {
                        int resId = BatteryMixApplication.battery.level + R.drawable.percent07_000;
                        // With resizing on, the image is decoded with the options' screen density
                        // set to high and then tagged with the display's actual density, which
                        // changes how the view scales it. With resizing off, the resource is
                        // decoded with default options.
                        if (textResize) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inScreenDensity = DisplayMetrics.DENSITY_HIGH;
                            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
                            bitmap.setDensity(displayMetrics.densityDpi);
                        } else {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                        }
                    } else if (textSize == 14) {
                        int resId = BatteryMixApplication.battery.level + R.drawable.percent14_000;
                        if (textResize) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inScreenDensity = DisplayMetrics.DENSITY_HIGH;
                            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
                            bitmap.setDensity(displayMetrics.densityDpi);
                        } else {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                        }
                    } else {
                        int resId = BatteryMixApplication.battery.level + R.drawable.percent10_000;
                        if (textResize) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inScreenDensity = DisplayMetrics.DENSITY_HIGH;
                            bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
                            bitmap.setDensity(displayMetrics.densityDpi);
                        } else {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                        }
                    }
                    textView.setImageBitmap(bitmap);
                    Log.d("dens", "d=" + bitmap.getDensity() + ",w=" + bitmap.getWidth() + ",h=" + bitmap.getHeight());
                } else {
                    textView.setVisibility(View.GONE);
                }
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                int width = windowManager.getDefaultDisplay().getWidth();
                int height = windowManager.getDefaultDisplay().getHeight();
                // These sizes come from the view's last layout pass, not from the bitmap just set,
                // because that bitmap is laid out later.
                int textWidth = textView.getWidth();
                int textHeight = textView.getHeight();
                // Red stays when the charge-red option is on and the battery is charging.
                // Otherwise "auto" maps the level to a colour, and any other setting is used as a
                // six-digit hex colour unchanged.
                String colorHex = "ff0000";
                if (!chargeColorRed || !BatteryMixApplication.battery.isCharging()) {
                    if (color.equals("auto")) {
                        if (BatteryMixApplication.battery.level <= 15) {
                            colorHex = "ff0000";
                        } else {
                            // For example, level 20 gives orange "ffa500", 40 gives yellow, 60
                            // gives green, and 75 or above gives blue, while 15 or less stays red.
                            colorHex = BatteryMixApplication.battery.level < 30 ? "ffa500" : BatteryMixApplication.battery.level < 50 ? "ffff00" : BatteryMixApplication.battery.level < 75 ? "00ff00" : "0000ff";
                        }
                    } else {
                        colorHex = color;
                    }
                }
                // The alpha percentage becomes a two-digit hex byte for the #AARRGGBB string. For
                // example, 70 gives 178, which is "b2", making "#b2ff0000"; 5 gives 12, which is
                // "c", padded to "0c".
                String hexString = Integer.toHexString((barAlpha * 255) / 100);
                if (hexString.length() == 1) {
                    hexString = "0" + hexString;
                }
                String argb = "#" + hexString + colorHex;
                Log.d("color", argb);
                barView.setBackgroundColor(Color.parseColor(argb));
                if (position.equals("top") || position.equals("bottom")) {
                    // The bar length is the level's share of the screen width, so level 50 on a
                    // 1080 px screen gives 540.
                    int barLength = (BatteryMixApplication.battery.level * width) / 100;
                    // The text area ends at the tip of the bar, but is never narrower than the text
                    int textEnd = barLength + (textWidth / 2);
                    // With a text image 100 px wide, level 50 gives 540 + 50 = 590, so the text
                    // area is 590 px. Level 1 gives 10 + 50 = 60, which is raised to 100. Level
                    // 100 gives 1130, which is past the screen, so the area keeps the full 1080.
                    if (textEnd <= width) {
                        width = textEnd < textWidth ? textWidth : textEnd;
                    }
                    // "opposite" starts the bar from the other end, with the text on the side away
                    // from it.
                    int barGravity = opposite ? Gravity.RIGHT : Gravity.LEFT;
                    int textGravity = opposite ? Gravity.LEFT : Gravity.RIGHT;
                    if (position.equals("top")) {
                        barView.setLayoutParams(new FrameLayout.LayoutParams(barLength, barWidth, barGravity | Gravity.TOP));
                        if (textPosition.equals("auto")) {
                            // The text area starts at the same edge as the bar and pushes its
                            // content to the far end, so the image sits at the bar's tip.
                            marginLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, barGravity));
                            marginLayout.setGravity(textGravity | Gravity.TOP);
                        }
                    } else {
                        barView.setLayoutParams(new FrameLayout.LayoutParams(barLength, barWidth, barGravity | Gravity.BOTTOM));
                        if (textPosition.equals("auto")) {
                            marginLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT, barGravity));
                            marginLayout.setGravity(textGravity | Gravity.BOTTOM);
                        }
                    }
                } else {
                    // Side positions apply the same rules to the screen height. The bar runs down
                    // from the top, or up from the bottom when opposite is set.
                    int barLength = (BatteryMixApplication.battery.level * height) / 100;
                    int textEnd = barLength + (textHeight / 2);
                    if (textEnd <= height) {
                        height = textEnd < textHeight ? textHeight : textEnd;
                    }
                    int barGravity = opposite ? Gravity.BOTTOM : Gravity.TOP;
                    int textGravity = opposite ? Gravity.TOP : Gravity.BOTTOM;
                    if (position.equals("left")) {
                        barView.setLayoutParams(new FrameLayout.LayoutParams(barWidth, barLength, barGravity | Gravity.LEFT));
                        if (textPosition.equals("auto")) {
                            marginLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, barGravity));
                            marginLayout.setGravity(textGravity | Gravity.LEFT);
                        }
                    } else {
                        // Any position other than top, bottom or left is drawn as right.
                        barView.setLayoutParams(new FrameLayout.LayoutParams(barWidth, barLength, barGravity | Gravity.RIGHT));
                        if (textPosition.equals("auto")) {
                            marginLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height, barGravity));
                            marginLayout.setGravity(textGravity | Gravity.RIGHT);
                        }
                    }
                }
                // A corner text position replaces the auto layout with a full-screen area aligned
                // to that corner.
                if (textPosition.equals("tl")) {
                    marginLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
                    marginLayout.setGravity(Gravity.TOP | Gravity.LEFT);
                } else if (textPosition.equals("tr")) {
                    marginLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.RIGHT));
                    marginLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
                } else if (textPosition.equals("bl")) {
                    marginLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.LEFT));
                    marginLayout.setGravity(Gravity.BOTTOM | Gravity.LEFT);
                } else if (textPosition.equals("br")) {
                    marginLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM | Gravity.RIGHT));
                    marginLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                }
            }
        }, 100L);
    }

    public static void showBatteryBar(Context context) {
        View view = BatteryMixApplication.overlayView;
        // Visibility is changed only when the view exists, but drawing is still scheduled; the
        // drawing step returns early when there is no overlay.
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        drawBatteryBar(context);
    }

    public static void hideBatteryBar(Context context) {
        View view = BatteryMixApplication.overlayView;
        // Hiding keeps the window attached, so showing the bar again needs no new window.
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
