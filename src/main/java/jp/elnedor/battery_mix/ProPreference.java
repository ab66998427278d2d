/*
 * Shows the pro settings screen from R.xml.pref_pro. When BatteryMix.isPro is true, two entries
 * get a yes summary; otherwise four pro-only entries are disabled. A click on proinfo opens the
 * pro dialog, and a click on pro_export opens the export screen.
 */
package jp.elnedor.battery_mix;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import jp.elnedor.battery_mix.view.builder.ProDialogViewBuilder;

public class ProPreference extends PreferenceActivity  implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * 作成処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_pro);

        BatteryMixApplication.sendScreenview(this, "/activity/ProPreference");

        findPreference("proinfo").setOnPreferenceClickListener(this);
        findPreference("pro_export").setOnPreferenceClickListener(this);

        // Each key in the arrays below must exist in pref_pro, since findPreference returns null
        // for an unknown key and the call on it would throw.
        if (BatteryMix.isPro(this)) {
            // プロ版なので、有効である旨を表示する
            String[] defaultItems = {"pro_hidead", "pro_exicon"};
            for (String key : defaultItems) {
                findPreference(key).setSummary(android.R.string.yes);
            }
        } else {
            // プロ版ではないので使用できない設定を無効化
            String[] invalidItems = {"pro_hidead", "pro_exicon", "pro_highspeed","pro_export"};
            for (String key : invalidItems) {
                findPreference(key).setEnabled(false);
            }
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().equals("proinfo")) {
            // ダイアログを表示
            new ProDialogViewBuilder(this).create().show();
        } else if (preference.getKey().equals("pro_export")) {
            startActivity(new Intent(this, ExportActivity.class));
        }

        return true;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        // Accepts every change, so the framework saves any new value as given.
        return true;
    }
}
