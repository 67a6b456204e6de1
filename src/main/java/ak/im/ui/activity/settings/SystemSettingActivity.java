/*
 * Shows the system settings screen: a font-size entry, a language entry, an inline language picker
 * and a theme entry that hosts ThemeFragment in a container. Picking a language only moves a tick
 * icon and updates selectedLanguage. Saving stores that index, recreates every other tracked
 * activity, and one second later LanguageChangedObserver closes the dialog, broadcasts the change
 * and finishes this screen. Theme changes come back from the fragment through changeTheme, which
 * closes the fragment, finishes the other activities, applies the night mode and recreates this
 * activity. After that restart, initThemeEntry sees the flag and opens the launcher.
 */
package ak.im.ui.activity.settings;

import ak.application.AKApplication;
import ak.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.ui.activity.ChangeLanguageActivity;
import ak.im.ui.activity.FontSizeActivity;
import ak.im.ui.activity.SwipeBackActivity;
import app.im.utils.AkeyChatUtils;
import app.im.utils.FileUtil;
import app.im.utils.Log;
import app.im.utils.StringUtils;
import app.im.utils.LocaleManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import config.PrivacyDefaults;

import fragment.ThemeFragment;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import observer.SimpleObserver;

public class SystemSettingActivity extends SwipeBackActivity {
    /**
     * Index into languageIcons of the ticked row: 0 lan_system, 1 lan_cn, 2 lan_hk, 3 lan_en, 4
     * lan_vn. It is also the value that saveLanguage stores.
     */
    int selectedLanguage = 0;
    View[] languageIcons = new View[5]; //与上面的摆放位置相关
    private View languageSettingView;
    private View languageSaveView;
    private View languageLayout;
    /**
     * True only while the body of onResume runs; onResume sets it and clears it.
     */
    boolean resuming;
    private TextView titleView;
    private TextView fontSizeView;
    private FrameLayout fragmentContainer;
    private ThemeFragment themeFragment;
    private View themeLayout;

    private void init() {
        titleView = findViewById(R.id.tv_title_back);
        titleView.setOnClickListener(this::onBackClicked);

        fontSizeView = findViewById(R.id.font_size);
        fontSizeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context, FontSizeActivity.class);
                startActivity(intent);
            }
        });

        languageLayout = findViewById(R.id.lan_layout);

        languageSettingView = findViewById(R.id.lan_setting);
        languageSaveView = findViewById(R.id.lan_save);
        // Starts from the stored choice so the picker opens with the saved language ticked.
        // setLanguageEditMode(false) then shows the normal list with the picker hidden.
        selectedLanguage = AppConfigManager.getInstance().getChooseLan();
        setLanguageEditMode(false);


        languageSettingView.setOnClickListener(this::onLanguageSettingClicked);

        themeLayout = findViewById(R.id.layout_theme);
        fragmentContainer = findViewById(R.id.fragment_container);
        initThemeEntry();
    }

    /**
     * Wires the five rows and their icons, then shows only the icon at index. Index must be 0 to
     * 4, or the languageIcons lookups throw.
     */
    private void setupLanguageOptions(int index) {
        selectedLanguage = index;

        findViewById(R.id.lan_system).setOnClickListener(this::chooseSystemLanguage);
        languageIcons[0] = findViewById(R.id.lan_system_icon);

        findViewById(R.id.lan_cn).setOnClickListener(this::chooseChineseLanguage);
        languageIcons[1] = findViewById(R.id.lan_cn_icon);

        findViewById(R.id.lan_hk).setOnClickListener(this::chooseTraditionalChineseLanguage);
        languageIcons[2] = findViewById(R.id.lan_hk_icon);

        findViewById(R.id.lan_en).setOnClickListener(this::chooseEnglishLanguage);
        languageIcons[3] = findViewById(R.id.lan_en_icon);

        View viewVN = findViewById(R.id.lan_vn);
        // Outside the enterprise flavor the Vietnamese row is hidden, but its icon is still
        // stored, so languageIcons has all five slots filled for the loop below.
        if (!PrivacyDefaults.isFlavor("enterprise")) {
            viewVN.setVisibility(View.GONE);
        }
        viewVN.setOnClickListener(this::chooseVietnameseLanguage);
        languageIcons[4] = findViewById(R.id.lan_vn_icon);

        languageIcons[index].setVisibility(View.VISIBLE);
        languageSaveView.setOnClickListener(v -> saveLanguage(v));

        // Hides every icon except the selected one; for example, index 3 leaves only lan_en_icon
        // visible.
        for (int i = 0; i < languageIcons.length; i++) {
            languageIcons[i].setVisibility(selectedLanguage == i ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * While the picker is open, back returns to the normal list instead of leaving the screen.
     */
    private void onBackClicked(View view) {
        if (languageLayout.getVisibility() == View.VISIBLE) {
            setLanguageEditMode(false);
        } else {
            finish();
        }
    }

    private void onLanguageSettingClicked(View view) {
        startActivity(new Intent(this, ChangeLanguageActivity.class));
    }

    /**
     * Each choose method hides the previous tick before showing its own, so one icon stays
     * visible. Nothing is stored until saveLanguage runs.
     */
    private void chooseSystemLanguage(View v) {
        languageIcons[selectedLanguage].setVisibility(View.GONE);
        languageIcons[0].setVisibility(View.VISIBLE);
        selectedLanguage = 0;
    }

    private void chooseChineseLanguage(View v) {
        languageIcons[selectedLanguage].setVisibility(View.GONE);
        languageIcons[1].setVisibility(View.VISIBLE);
        selectedLanguage = 1;
    }

    private void chooseTraditionalChineseLanguage(View v) {
        languageIcons[selectedLanguage].setVisibility(View.GONE);
        languageIcons[2].setVisibility(View.VISIBLE);
        selectedLanguage = 2;
    }

    private void chooseEnglishLanguage(View v) {
        languageIcons[selectedLanguage].setVisibility(View.GONE);
        languageIcons[3].setVisibility(View.VISIBLE);
        selectedLanguage = 3;
    }

    private void chooseVietnameseLanguage(View v) {
        languageIcons[selectedLanguage].setVisibility(View.GONE);
        languageIcons[4].setVisibility(View.VISIBLE);
        selectedLanguage = 4;
    }

    /**
     * Stores the index in both AppConfigManager and LocaleManager and calls FileUtil.changeLan
     * before any activity is recreated, so recreated screens read the new language.
     */
    private void saveLanguage(View v) {
        getIBaseActivity().showPGDialog(" ");
        // Disabling save keeps a second tap from starting another round of recreates and timers
        // while the dialog shows.
        languageSaveView.setEnabled(false);
        AppConfigManager.getInstance().setChooseLan(selectedLanguage);
        LocaleManager.getInstance(context).setCurrentLanguage(selectedLanguage);
        FileUtil.changeLan();

        // Recreate every other open activity so it picks up the new language
        for (WeakReference<Activity> ac : AKApplication.getActivityList()) {
            Activity a = ac.get();
            // This screen is skipped because LanguageChangedObserver finishes it instead of
            // recreating it.
            if (a instanceof SystemSettingActivity) {
                continue;
            }
            a.recreate();
        }

        // After one second, on the main thread, the observer dismisses the dialog, posts
        // LanguageChangedEvent and finishes this activity.
        Observable.timer(1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new LanguageChangedObserver(this));
    }

    /**
     * Each tap creates a new ThemeFragment, which replaces whatever the container already holds.
     */
    private void showThemeFragment(View v) {
        fragmentContainer.setVisibility(View.VISIBLE);
        themeFragment = new ThemeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, themeFragment).commit();
    }

    /**
     * The head and back-title colours follow AKeyManager.isSecurity(). onResume calls this method,
     * so the colours match the current mode each time the screen returns.
     */
    private void updateTitleBarColor() {
        View headView = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            this.titleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            this.titleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void initThemeEntry() {
        themeLayout.setVisibility(View.VISIBLE);
        themeLayout.setOnClickListener(this::showThemeFragment);
        // Below Android Q (API 29) the entry is hidden, although its click listener stays set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            themeLayout.setVisibility(View.GONE);
        }
        // The flag set by changeTheme is cleared here, so the launcher starts only on the first
        // init after a theme change.
        if (AppConfigManager.getInstance().restartAfterThemeChange) {
            AppConfigManager.getInstance().restartAfterThemeChange = false;
            AkeyChatUtils.startLauncherActivityIntent(null, this);
        }
    }

    /**
     * true shows the picker and save button, hides the font-size and language entries, rebuilds
     * the options from selectedLanguage and sets the multilingual title. false reverses this and
     * restores the system-settings title.
     */
    private void setLanguageEditMode(boolean isEditing) {
        if (isEditing) {
            languageLayout.setVisibility(View.VISIBLE);
            languageSaveView.setVisibility(View.VISIBLE);
            fontSizeView.setVisibility(View.GONE);
            languageSettingView.setVisibility(View.GONE);
            setupLanguageOptions(this.selectedLanguage);
            titleView.setText(StringUtils.getString(context, R.string.multilingual_title));
        } else {
            languageLayout.setVisibility(View.GONE);
            languageSaveView.setVisibility(View.GONE);
            fontSizeView.setVisibility(View.VISIBLE);
            languageSettingView.setVisibility(View.VISIBLE);
            titleView.setText(StringUtils.getString(context, R.string.sys_setting));
        }
    }

    /**
     * Removes the given fragment, finishes every other tracked activity and sets
     * restartAfterThemeChange, so initThemeEntry in the recreated screen starts the launcher.
     */
    public void changeTheme(Fragment fragment) {
        closeFragment(fragment);
        for (WeakReference<Activity> ac : AKApplication.getActivityList()) {
            Activity a = ac.get();
            if (a instanceof SystemSettingActivity) {
                continue;
            }
            a.finish();
        }
        AppConfigManager.getInstance().restartAfterThemeChange = true;
        final int mode = AppConfigManager.getInstance().getAppThemeMode();
        // Theme mode 0 follows the system, 2 forces night mode, and any other value, such as 1,
        // forces day mode.
        switch (mode) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
        // recreate() runs on the main thread after a 200 ms delay; the subscription is passed
        // through bindAutoDispose().
        Observable.timer(200, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                as(bindAutoDispose()).subscribe(new SimpleObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                recreate();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }
        });
    }

    /**
     * Queues the removal of the fragment, then clears themeFragment and hides the container.
     */
    public void closeFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        themeFragment = null;
        fragmentContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to come before setContentView, which adds the content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_settings);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resuming = true;
        // The job service starts only when battery optimizations are ignored and a password is
        // stored. When optimizations are not ignored, the connectivity job scheduler is cancelled
        // and a warning is logged. When they are ignored but the password is empty, neither call
        // runs.
        if (AkeyChatUtils.isIgnoringBatteryOptimizations()) {
            if (!TextUtils.isEmpty(AppConfigManager.getInstance().getPassword()))
                AkeyChatUtils.startJobService(getIBaseActivity());
        } else {
            Log.w("SystemSettingActivity", "not ignore battery optimize so cancel job service");
            AkeyChatUtils.cancelConnectivityJobScheduler();
        }
        updateTitleBarColor();
        resuming = false;
    }

}
