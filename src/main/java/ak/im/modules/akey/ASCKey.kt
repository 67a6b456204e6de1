package ak.im.modules.akey

import ak.application.AKApplication
import ak.im.R
import ak.im.sdk.manager.UserManager
import app.im.utils.StringUtils
import device.SafetyCardReader
import io.reactivex.Observable
import java.util.concurrent.TimeUnit

/**
 * The safety card: a smart card read through the card reader. The user's binding ID is
 * "akey.sc_" + serial while a card is bound.
 */
class ASCKey private constructor() {

    companion object {
        private const val PREFIX = "akey.sc_"

        fun isBindingASCKey(): Boolean =
            UserManager.getInstance().userMe?.bindingID?.startsWith(PREFIX) == true

        fun newInstance(): ASCKey = ASCKey()
    }

    private fun readInsertedSerial(): String =
        SafetyCardReader.readSerial()
            ?: throw IllegalStateException(StringUtils.getString(AKApplication.appContext, R.string.asck_insert_safetycard))

    /** True when the inserted card is the bound one; no card is an error (its message is shown). */
    fun checkSafetyCard(): Observable<Boolean> = Observable.fromCallable {
        PREFIX + readInsertedSerial() == UserManager.getInstance().userMe?.bindingID
    }

    /** Serial of the inserted card, read after a short delay (the reader powering the card up). */
    fun getSafetyCardDelay(): Observable<String> =
        Observable.timer(500, TimeUnit.MILLISECONDS).map { readInsertedSerial() }
}
