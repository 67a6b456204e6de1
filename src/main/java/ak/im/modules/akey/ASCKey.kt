package ak.im.modules.akey

import ak.application.AKApplication
import ak.im.R
import ak.im.sdk.manager.ConnectionManager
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

    /** getSafetyCardDelay, then the card is bound on the server (as an AKey is). */
    fun bindSafetyCardDelay(): Observable<String> =
        getSafetyCardDelay().map { serial -> upload("security_config", "key" to "bindingID", "value" to PREFIX + serial); serial }

    /** checkSafetyCard, then the bound card is unbound on the server (as an AKey is). */
    fun unbindSafetyCard(): Observable<Boolean> =
        checkSafetyCard().map { same -> if (same) upload("akey_unbind"); same }

    /** A refusal is an error with the server's text. */
    private fun upload(op: String, vararg params: Pair<String, Any>) {
        val r = ConnectionManager.getInstance().request(op, hashMapOf(*params))
        if (r.get("returnCode").asInt != 0) throw IllegalStateException(r.get("description").asString)
    }
}
