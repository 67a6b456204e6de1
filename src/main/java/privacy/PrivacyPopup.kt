/*
 * Shows a modal privacy-consent popup. Construction builds the popup and binds its views at once;
 * show and dismiss only act on that popup. The text carries three tappable links, one to the user
 * agreement and two to the privacy policy. Each link opens through a browser chooser when a
 * browser can handle the URL, and otherwise through WebViewActivity. Exit ends the process. Agree
 * is handed to the caller's listener. launchIntent and canOpenInBrowser are open, so a subclass
 * can replace how links are opened.
 */
package privacy

import ak.im.R
import ak.im.ui.activity.WebViewActivity
import ak.im.uitls.AKTools
import app.im.utils.AkeyChatUtils
import app.im.utils.StringUtils
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import com.akpopup.AKPopup
import config.PrivacyDefaults
import databinding.PopPrivacyBinding
import display.DisplayUtils
import kotlin.system.exitProcess

open class PrivacyPopup private constructor(
    private val activity: Activity,
    private val agreeListener: View.OnClickListener
) : Popup {

    /**
     * Set by createPopup during construction; the null-safe calls below treat a missing popup as
     * not showing.
     */
    private var popup: AKPopup? = null
    private var contentView: View? = null

    /**
     * Must follow the field declarations: Kotlin runs initializers in source order, so an init
     * placed earlier would have its popup reset to null.
     */
    init {
        createPopup()
    }

    companion object {
        @JvmStatic
        fun newInstance(activity: Activity, mAgreeListener: View.OnClickListener): PrivacyPopup =
            PrivacyPopup(activity, mAgreeListener)
    }

    @SuppressLint("CheckResult")
    private fun bindViews() {
        contentView = this.popup?.contentView
        // Needs the content layout, so this runs only after AKPopup.apply in createPopup; a null
        // content view throws here.
        val binding = PopPrivacyBinding.bind(contentView!!)
        binding.tvPrivacy.text = buildSpannableText()
        // Without LinkMovementMethod, the ClickableSpans in the text never receive taps.
        binding.tvPrivacy.movementMethod = LinkMovementMethod.getInstance()

        binding.btnExit.setOnClickListener {
            popup?.dismiss()
            exitApp()
        }
        // The popup does not dismiss itself on agree; that is left to the given listener.
        binding.btnAgree.setOnClickListener(agreeListener)
    }

    private fun createPopup() {
        // A fixed 320dp width in pixels; outside touches and focus are turned off, so only the
        // buttons end the popup.
        val width = DisplayUtils.dp2px(320f, activity)
        val backColor = ContextCompat.getColor(activity, R.color.black_33)

        this.popup = AKPopup.create(activity)
            .setContentView(R.layout.pop_privacy)
            .setWidth(width)
            .setOutsideTouchable(false)
            .setFocusAndOutsideEnable(false)
            .setBackgroundDimEnable(true)
            .setDimColor(backColor)
            .setDimValue(0.4f)
            .apply()

        this.bindViews()
    }

    private fun buildSpannableText(): SpannableStringBuilder {
        val spannableBuilder = SpannableStringBuilder()
        val strUserAgreement = StringUtils.getString(
            activity,
            R.string.privacy_user_agreement
        )
        val strPrivacyPolicy = StringUtils.getString(
            activity,
            R.string.privacy_privacy
        )

        // The policy name is passed twice, so the formatted guide can mention it in two places,
        // each made into a link below.
        val fullText = StringUtils.getString(
            activity,
            R.string.privacy_guide,
            strUserAgreement,
            strPrivacyPolicy,
            strPrivacyPolicy
        )

        spannableBuilder.append(fullText)
        // Each link name must appear in the formatted text, or indexOf returns -1 and the span
        // range is not valid.
        var spanStart = fullText.indexOf(strUserAgreement)
        var spanEnd = spanStart + strUserAgreement.length
        spannableBuilder.setSpan(object : ClickableSpan() {
            @SuppressLint("SetTextI18n")
            override fun onClick(widget: View) {
                openUserAgreement()
            }

            // Leaves out super, so the default link styling is not applied; only the color is set.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(activity, R.color.blue_3c)
            }

        }, spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        spanStart = fullText.indexOf(strPrivacyPolicy)
        spanEnd = spanStart + strPrivacyPolicy.length
        spannableBuilder.setSpan(object : ClickableSpan() {
            @SuppressLint("SetTextI18n")
            override fun onClick(widget: View) {
                openPrivacyPolicy()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(activity, R.color.blue_3c)
            }

        }, spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        // Uses the last occurrence for the second policy link; if the name appears only once, both
        // spans cover the same range.
        spanStart = fullText.lastIndexOf(strPrivacyPolicy)
        spanEnd = spanStart + strPrivacyPolicy.length
        spannableBuilder.setSpan(object : ClickableSpan() {
            @SuppressLint("SetTextI18n")
            override fun onClick(widget: View) {
                openPrivacyPolicy()
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(activity, R.color.blue_3c)
            }

        }, spanStart, spanEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        return spannableBuilder
    }

    private fun openUserAgreement() {
        val url = AkeyChatUtils.getSmsUrl(PrivacyDefaults.defaultUserAgreement)
        val uri = Uri.parse(url)
        // Falls back to the in-app web view when no browser app can handle the URL.
        if (canOpenInBrowser(uri)) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val chooseIntent = Intent.createChooser(
                intent,
                StringUtils.getString(activity, R.string.open)
            )
            launchIntent(chooseIntent)
        } else {
            val appDetailIntent = Intent(activity, WebViewActivity::class.java)
            // The purpose extra is passed on as is; each link uses its own value.
            appDetailIntent.putExtra("purpose", "62c151646774c20e")
            launchIntent(appDetailIntent)
        }
    }

    private fun openPrivacyPolicy() {
        val url = AkeyChatUtils.getSmsUrl(PrivacyDefaults.defaultPrivacy)
        val uri = Uri.parse(url)
        if (canOpenInBrowser(uri)) {
            val intent = Intent(Intent.ACTION_VIEW, uri)
            val chooseIntent = Intent.createChooser(
                intent,
                StringUtils.getString(activity, R.string.open)
            )
            launchIntent(chooseIntent)
        } else {
            val appDetailIntent = Intent(activity, WebViewActivity::class.java)
            appDetailIntent.putExtra("purpose", "234fr56gce5gc5t5")
            launchIntent(appDetailIntent)
        }
    }


    override fun show() {
        // Anchored to the window's root view and centered, with no offset.
        val rootview = activity.window.decorView.rootView
        this.popup?.showAtLocation(rootview, Gravity.CENTER, 0, 0)
    }

    override fun dismiss() {
        this.popup?.dismiss()
    }

    fun isShowing(): Boolean {
        return this.popup?.isShowing ?: false
    }

    /**
     * Open hooks, so a subclass can change how intents start and how browser support is checked.
     */
    open fun launchIntent(intent: Intent) {
        this.activity.startActivity(intent)
    }

    open fun canOpenInBrowser(uri: Uri): Boolean {
        return AKTools.hasBrowserApp(this.activity, uri)
    }

    private fun exitApp() {
        // Ends the whole process at once with status 0; activities are not finished first.
        exitProcess(0)
    }

}
