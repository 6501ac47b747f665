/*
 * Shows the settings layout, reads the general settings and sets RESULT_OK for its caller as soon
 * as it is created.
 */
package com.bririlia.realprice;

import android.app.Activity;
import android.os.Bundle;

import com.bririlia.realprice.utils.SettingUtils;

public class SettingsActivity extends Activity {

    private SettingUtils.GeneralSettings mGeneralSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mGeneralSettings = SettingUtils.getGeneralSettings(this);

        setResult(Activity.RESULT_OK);
    }
}
