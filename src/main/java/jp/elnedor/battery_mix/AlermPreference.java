/*
 * Settings screen for three numbered battery alarms, each built from a category, an enable switch,
 * a status list, a level list and a test entry, keyed "alerm<n>_<field>". Changes to a status or
 * level list are logged to analytics and shortly afterwards shown in the list summaries. Clicks
 * open an alarm list dialog, or fire a test notification for one alarm using its configured status
 * and level. The shared Battery object on the application class supplies fallback values and is
 * created on the first click if it is absent.
 */
package jp.elnedor.battery_mix;

import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import jp.elnedor.battery_mix.receiver.Battery;
import jp.elnedor.battery_mix.view.builder.AlermDialogViewBuilder;

public class AlermPreference extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.alerm);
        BatteryMixApplication.sendScreenview(this, "/activity/AlermPreference");
        findPreference("alerm_list").setOnPreferenceClickListener(this);
        findPreference("alerm1_test").setOnPreferenceClickListener(this);
        findPreference("alerm2_test").setOnPreferenceClickListener(this);
        findPreference("alerm3_test").setOnPreferenceClickListener(this);
        // All fifteen keys (alarms 1 to 3, five fields each) must exist in the XML, because a
        // missing one makes findPreference return null and this loop throws. Each title gets its
        // alarm number appended, so a title T becomes "T 2" for the second alarm.
        for (int i = 1; i <= 3; i++) {
            for (String field : new String[]{"cate", "enable", "status", "level", "test"}) {
                Preference preference = findPreference("alerm" + i + "_" + field);
                preference.setTitle(preference.getTitle().toString() + " " + i);
                if (field.equals("status") || field.equals("level")) {
                    preference.setOnPreferenceChangeListener(this);
                }
            }
        }
        update_summary();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        BatteryMixApplication.sendEvent(this, "AlermPreferenceChange", preference.getKey(), String.valueOf(newValue), 1L);
        // The listener runs before the ListPreference stores newValue, so refreshing now would
        // show the old entry. Posting the refresh 100 ms later on this thread's looper lets it
        // read the saved choice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AlermPreference.this.update_summary();
            }
        }, 100L);
        // Returning true accepts the change so the preference persists it.
        return true;
    }

    private void update_summary() {
        for (int i = 1; i <= 3; i++) {
            ListPreference statusPreference = (ListPreference) findPreference("alerm" + i + "_status");
            // Summaries are set only for lists that have a chosen value, so an unset list keeps
            // its XML summary.
            if (statusPreference.getValue() != null) {
                statusPreference.setSummary(getString(R.string.alarm_summary_status) + " : " + statusPreference.getEntry());
            }
            ListPreference levelPreference = (ListPreference) findPreference("alerm" + i + "_level");
            if (levelPreference.getValue() != null) {
                levelPreference.setSummary(getString(R.string.alarm_summary_level) + " : " + levelPreference.getEntry());
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        BatteryMixApplication.sendEvent(this, "AlermPreferenceClick", preference.getKey(), "onPreferenceClick", 1L);
        // The test branches below read the current status and level as fallbacks, so the shared
        // Battery must exist before they run.
        if (BatteryMixApplication.battery == null) {
            BatteryMixApplication.battery = new Battery(this);
        }
        if (preference.getKey().equals("alerm_list")) {
            new AlermDialogViewBuilder(this).create().show();
        } else if (preference.getKey().equals("alerm1_test")) {
            // Defaults come from the live battery state, and a chosen list value overrides each
            // one. Values are parsed as integers, so the list values must be numeric strings.
            int status = BatteryMixApplication.battery.status;
            int level = BatteryMixApplication.battery.level;
            ListPreference statusPreference = (ListPreference) findPreference("alerm1_status");
            if (statusPreference.getValue() != null) {
                status = Integer.parseInt(statusPreference.getValue());
            }
            ListPreference levelPreference = (ListPreference) findPreference("alerm1_level");
            if (levelPreference.getValue() != null) {
                level = Integer.parseInt(levelPreference.getValue());
            }
            Battery.alermNotification(this, 1, status, level);
        } else if (preference.getKey().equals("alerm2_test")) {
            int status = BatteryMixApplication.battery.status;
            int level = BatteryMixApplication.battery.level;
            ListPreference statusPreference = (ListPreference) findPreference("alerm2_status");
            if (statusPreference.getValue() != null) {
                status = Integer.parseInt(statusPreference.getValue());
            }
            ListPreference levelPreference = (ListPreference) findPreference("alerm2_level");
            if (levelPreference.getValue() != null) {
                level = Integer.parseInt(levelPreference.getValue());
            }
            Battery.alermNotification(this, 2, status, level);
        } else if (preference.getKey().equals("alerm3_test")) {
            int status = BatteryMixApplication.battery.status;
            int level = BatteryMixApplication.battery.level;
            ListPreference statusPreference = (ListPreference) findPreference("alerm3_status");
            if (statusPreference.getValue() != null) {
                status = Integer.parseInt(statusPreference.getValue());
            }
            ListPreference levelPreference = (ListPreference) findPreference("alerm3_level");
            if (levelPreference.getValue() != null) {
                level = Integer.parseInt(levelPreference.getValue());
            }
            Battery.alermNotification(this, 3, status, level);
        }
        // Returning true marks every click as handled, including keys not matched above.
        return true;
    }
}
