package task;

import ak.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ConnectionManager;
import ak.view.AKSwitchBtn;
import app.im.utils.EventBus2;
import app.im.utils.Log;
import app.im.utils.StringUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.JsonObject;

import events.AkeyIdEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Uploads the "find me by ID" (byPhone false) or "find me by phone" (byPhone true) switch. On
 * success the local flag follows (the ID one posts AkeyIdEvent for its label); on failure the
 * switch goes back without an event and the reason is toasted.
 */
public class PrivacySwitchTask extends AsyncTask<Void, Void, String> {
    private final String jid;
    private final String onOff;
    private final boolean byPhone;
    private final Context context;
    private AKSwitchBtn currBtn;

    public PrivacySwitchTask(String jid, String onOff, boolean byPhone, Context context) {
        this.jid = jid;
        this.onOff = onOff;
        this.byPhone = byPhone;
        this.context = context;
    }

    public void setCurrBtn(AKSwitchBtn btn) {
        currBtn = btn;
    }

    /** Returns null on success, else the text to show. */
    @Override
    protected String doInBackground(Void... voids) {
        Map<String, Object> params = new HashMap<>();
        params.put("kind", byPhone ? "phone" : "id");
        params.put("value", onOff);
        try {
            JsonObject r = ConnectionManager.getInstance().request("privacy_switch", params);
            if (r.get("returnCode").getAsInt() == 0) {
                if (byPhone) {
                    AppConfigManager.getInstance().setSearchPhoneNum("on".equals(onOff));
                } else {
                    AppConfigManager.getInstance().setSearchAsimId("on".equals(onOff));
                    EventBus2.sendEvent(new AkeyIdEvent());
                }
                return null;
            }
            return r.get("description").getAsString();
        } catch (Exception e) {
            Log.e("PrivacySwitchTask", "privacy switch of " + jid + " failed", e);
            return StringUtils.getString(context, R.string.net_err_op_failed);
        }
    }

    @Override
    protected void onPostExecute(String error) {
        if (error == null) return;
        if (currBtn != null) currBtn.setCheckedImmediatelyNoEvent(!currBtn.isChecked());
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
    }
}
