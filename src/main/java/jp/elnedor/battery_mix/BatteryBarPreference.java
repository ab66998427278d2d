/*
 * Settings screen for the overlay battery bar. Every bar setting shares one change listener, which
 * logs the change and then redraws or toggles the bar through BatteryBar. Switching the bar on
 * without the overlay permission opens the system permission screen, and its result either creates
 * the overlay or turns the setting back off. On creation, the stored "batterybar_view" is forced
 * off when the permission is missing, and an unset text size is filled in from the screen density.
 */
package jp.elnedor.battery_mix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

public class BatteryBarPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    /**
     * Request code that lets onActivityResult recognise the return from the overlay permission
     * screen.
     */
    public static final int OVERLAY_PERMISSION_REQ_CODE = 899;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.batterybar_pref);
        addPreferencesFromResource(R.xml.batterybar);
        if (!Settings.canDrawOverlays(this)) {
            // commit writes synchronously, so the false value is stored before the listeners and
            // the bar code read it. The checkbox is also unchecked so the screen matches the
            // stored value.
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            edit.putBoolean("batterybar_view", false);
            edit.commit();
            ((CheckBoxPreference) findPreference("batterybar_view")).setChecked(false);
        }
        ((CheckBoxPreference) findPreference("batterybar_view")).setOnPreferenceChangeListener(this);
        ((ListPreference) findPreference("batterybar_width")).setOnPreferenceChangeListener(this);
        ((ListPreference) findPreference("batterybar_position")).setOnPreferenceChangeListener(this);
        ((CheckBoxPreference) findPreference("batterybar_opposite")).setOnPreferenceChangeListener(this);
        ((ListPreference) findPreference("batterybar_color")).setOnPreferenceChangeListener(this);
        ((CheckBoxPreference) findPreference("batterybar_chargecolor_red")).setOnPreferenceChangeListener(this);
        ((ListPreference) findPreference("batterybar_alpha")).setOnPreferenceChangeListener(this);
        ((CheckBoxPreference) findPreference("batterybar_text")).setOnPreferenceChangeListener(this);
        ((ListPreference) findPreference("batterybar_tposition")).setOnPreferenceChangeListener(this);
        ListPreference listPreference = (ListPreference) findPreference("batterybar_tsize");
        listPreference.setOnPreferenceChangeListener(this);
        // Pick a default text size from the screen density
        if (Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("batterybar_tsize", "0")) == 0) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // For example, 480 dpi gives 14, exactly 320 dpi gives 10, and 240 dpi gives 7. Both
            // the list and the stored preference are set, so the choice persists without any user
            // input.
            int textSize = displayMetrics.densityDpi > DisplayMetrics.DENSITY_XHIGH ? 14 : displayMetrics.densityDpi == DisplayMetrics.DENSITY_XHIGH ? 10 : 7;
            listPreference.setValue(Integer.toString(textSize));
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            edit.putString("batterybar_tsize", Integer.toString(textSize));
            edit.commit();
        }
        Log.d("batterybar_tsize.getValue()", listPreference.getValue());
        ((CheckBoxPreference) findPreference("batterybar_tresize")).setOnPreferenceChangeListener(this);
        ((ListPreference) findPreference("batterybar_talpha")).setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        BatteryMixApplication.sendEvent(this, "BatteryBarPreferenceChange", preference.getKey(), String.valueOf(newValue), 1L);
        if (preference.getKey().equals("batterybar_view")) {
            // The new value is passed directly because the checkbox has not yet stored it when
            // this listener runs.
            boolean visible = (Boolean) newValue;
            if (visible && !Settings.canDrawOverlays(this)) {
                // The permission screen opens for this package, and the bar is still updated right
                // away. The overlay itself is created later in onActivityResult, once the
                // permission is granted.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), OVERLAY_PERMISSION_REQ_CODE);
            }
            BatteryBar.updateBatteryBar(this, visible);
        } else if (preference.getKey().equals("batterybar_width") || preference.getKey().equals("batterybar_position") || preference.getKey().equals("batterybar_opposite") || preference.getKey().equals("batterybar_color") || preference.getKey().equals("batterybar_chargecolor_red") || preference.getKey().equals("batterybar_alpha") || preference.getKey().equals("batterybar_text") || preference.getKey().equals("batterybar_tposition") || preference.getKey().equals("batterybar_tsize") || preference.getKey().equals("batterybar_tresize") || preference.getKey().equals("batterybar_talpha")) {
            // Other keys redraw from the stored preferences, which works because BatteryBar delays
            // drawing by 100 ms, after the accepted value has been saved.
            BatteryBar.updateBatteryBar(this);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != OVERLAY_PERMISSION_REQ_CODE) {
            return;
        }
        // If the user came back without granting the permission, the setting and the checkbox are
        // both turned back off.
        if (!Settings.canDrawOverlays(this)) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
            edit.putBoolean("batterybar_view", false);
            edit.commit();
            ((CheckBoxPreference) findPreference("batterybar_view")).setChecked(false);
            return;
        }
        try {
            // create adds the overlay window; an IllegalStateException from it is ignored, leaving
            // this screen open.
            BatteryBar.create(this);
        } catch (IllegalStateException unused) {
        }
    }
}
