/*
 * Listens for a delayed tick after a language save, then closes the progress dialog, broadcasts
 * LanguageChangedEvent and finishes the SystemSettingActivity it was given.
 */
package ak.im.ui.activity.settings;

import app.im.utils.EventBus2;

import event.LanguageChangedEvent;

class LanguageChangedObserver extends observer.SimpleObserver<Long> {
    final SystemSettingActivity settingActivity;

    LanguageChangedObserver(SystemSettingActivity act) {
        settingActivity = act;
    }

    @Override
    public void onNext(Long aLong) {
        settingActivity.getIBaseActivity().dismissPGDialog();

        //广播出去
        EventBus2.sendEvent(new LanguageChangedEvent());
        settingActivity.finish();
    }
}
