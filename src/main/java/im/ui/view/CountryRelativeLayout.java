/*
 * Shows a country selection inflated from country_relative_view. The country code and name are
 * both parsed out of the text of country_current_text. The code is the text between "+" and ")",
 * and the name is the text before "(", so the getters rely on text shaped like "Name(+86)".
 */
package im.ui.view;

import ak.im.R;
import app.im.utils.Log;
import app.im.utils.StringUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CountryRelativeLayout extends RelativeLayout {

    private TextView countryCodeText;
    private TextView countryNameText;

    public CountryRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CountryRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CountryRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    /**
     * 初始化数据
     *
     * @param context
     */
    private void init(Context context) {
        View.inflate(context, R.layout.country_relative_view, this);

        countryCodeText = (TextView) findViewById(R.id.country_current_text);
        countryNameText = (TextView) findViewById(R.id.country_text);


        // Logs the code parsed from the inflated layout's initial text.
        Log.d("CountryRelativeLayout", " " + getCountryCode());
    }
/**
 * 返回现在的国家编号
 *
 * @return
 */
public String getCountryCode() {
    String contryCodeStr = countryCodeText.getText().toString();
    // Fallback when parsing fails. Text without "+" makes split[1] throw, the catch prints the
    // trace, and "86" is returned.
    String result = "86";
    try {
        // For "China(+86)", splitting on "+" gives "86)", and splitting that on ")" leaves "86".
        String[] split = contryCodeStr.split("\\+");
        String s = split[1];

        s = s.split("\\)")[0];
        result = s;
        Log.d("CountryRelativeLayout", " " + result);
    } catch (Exception e) {
        e.printStackTrace();
    }
    return result;
}
    /**
     * 返回现在地国家名
     *
     * @return
     */
    public String getCountryName() {
        // Reads countryCodeText, the same view as getCountryCode, so "China(+86)" yields "China".
        // Text with no "(" is returned whole.
        String contryCodeStr = countryCodeText.getText().toString();
        String result;
        try {
            String[] split = contryCodeStr.split("\\(");
            result = split[0];
            Log.d("CountryRelativeLayout", " " + result);
        } catch (Exception e) {
            e.printStackTrace();
            result =  StringUtils.getString(getContext(), R.string.china_name);
        }
        return result;
    }



    /**
     * Sets the text that both getters parse.
     */
    public void setmCountryCurrentText(String text) {

        countryCodeText.setText(text);

    }

    public void setmCountryText(String text) {
        countryNameText.setText(text);

    }

}
