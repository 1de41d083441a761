/*
 * Lets the user pick Chinese, English or German for the app's text. init marks the saved choice
 * from the "language" preference. Each set handler moves the check icon, writes the new locale
 * into the Configuration taken from getResources(), saves the choice, calls
 * VLCApplication.removeALLActivity and starts HomeActivity. Unlike the device settings screens,
 * nothing is sent over the network and the change applies at once.
 */
package com.example.administrator.dazhi_dvr.module.setting;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.example.administrator.dazhi_dvr.HomeActivity;
import com.example.administrator.dazhi_dvr.R;
import com.example.administrator.dazhi_dvr.base.BaseActivity;
import com.example.administrator.dazhi_dvr.common.utils.PreferenceUtil;

import java.util.Locale;

import org.videolan.libvlc.VLCApplication;

public class LanguageSettings extends BaseActivity {
    private ImageView gou_chinese, gou_english, gou_german;
    private Resources resources;//获得res资源对象
    private Configuration config;//获得设置对象
    private DisplayMetrics dm;//获得屏幕参数：主要是分辨率，像素等。

    @Override
    protected int setViewId() {
        return R.layout.language;
    }

    @Override
    protected void findView() {
        gou_chinese = (ImageView) findViewById(R.id.gou_chinese);
        gou_english = (ImageView) findViewById(R.id.gou_english);
        gou_german = (ImageView) findViewById(R.id.gou_german);
    }

    @Override
    protected void init() {
        VLCApplication.addActivity(this);
        // Cached here because each set handler needs these three objects for updateConfiguration;
        // a handler running before init would throw NullPointerException.
        resources = getResources();//获得res资源对象
        config = resources.getConfiguration();//获得设置对象
        dm = resources.getDisplayMetrics();//获得屏幕参数：主要是分辨率，像素等。
        // Falls back to "chinese" when nothing is stored.
        String language = PreferenceUtil.getString("language", "chinese");
        if (language.equals("chinese")) {
            gou_chinese.setVisibility(View.VISIBLE);
        } else if (language.equals("english")) {
            gou_english.setVisibility(View.VISIBLE);
        } else {
            // Any stored value other than "chinese" or "english", including an unknown string,
            // marks German.
            gou_german.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void loadData() {

    }

    @Override
    protected void initEvents() {

    }

    public void closeLanguageSettings(View view) {
        finish();
    }

    /**
     * Moves the check icon to Chinese first, then applies and saves the locale before switching
     * screens.
     */
    public void setChinese(View view) {
        gou_chinese.setVisibility(View.VISIBLE);
        gou_english.setVisibility(View.GONE);
        gou_german.setVisibility(View.GONE);
        // updateConfiguration applies the new locale to this Resources object with the cached
        // display metrics, so strings loaded from it afterwards come from the matching resources.
        config.locale = Locale.SIMPLIFIED_CHINESE; //简体中文
        resources.updateConfiguration(config, dm);
        // Saved so init on the next visit marks Chinese.
        PreferenceUtil.commitString("language", "chinese");
        // The screens are cleared through VLCApplication before HomeActivity is started, so the
        // new home screen is created after the locale has changed.
        VLCApplication.removeALLActivity();
        Intent intent = new Intent(LanguageSettings.this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Same steps as setChinese with Locale.ENGLISH and the stored value "english".
     */
    public void setEnglish(View view) {
        gou_chinese.setVisibility(View.GONE);
        gou_english.setVisibility(View.VISIBLE);
        gou_german.setVisibility(View.GONE);
        config.locale = Locale.ENGLISH;
        resources.updateConfiguration(config, dm);
        PreferenceUtil.commitString("language", "english");
        VLCApplication.removeALLActivity();
        Intent intent = new Intent(LanguageSettings.this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Same steps with Locale.GERMAN and the stored value "german".
     */
    public void setGerman(View view) {
        gou_chinese.setVisibility(View.GONE);
        gou_english.setVisibility(View.GONE);
        gou_german.setVisibility(View.VISIBLE);
        config.locale = Locale.GERMAN;
        resources.updateConfiguration(config, dm);
        PreferenceUtil.commitString("language", "german");
        VLCApplication.removeALLActivity();
        Intent intent = new Intent(LanguageSettings.this, HomeActivity.class);
        startActivity(intent);
    }


}
