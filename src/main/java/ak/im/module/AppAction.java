/*
 * Three string constants, each naming a logged action by its numbered field.
 */
package ak.im.module;

/**
 * Action names logged with AkeyChatUtils.logNormalAppAction.
 */
public class AppAction {

    public static final String APP_ACTION_40 = "app_action_show_phone";
    public static final String APP_ACTION_41 = "app_action_search_phone";
    public static final String APP_ACTION_42 = "app_action_screenshot_punish";
}
