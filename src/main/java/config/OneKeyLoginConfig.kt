package config

import ak.im.sdk.manager.AppConfigManager

/**
 * The client's feature switches and limits, with their defaults.
 */
object OneKeyLoginConfig {

    /**
     * From the server's config stored at sign-in.
     */
    @JvmStatic
    fun supportAccountSelfDestruction(): Boolean = AppConfigManager.getInstance().isSupportAccountSelfDestruction

    @JvmStatic
    fun supportAccountBlock(): Boolean = true

    /**
     * Youth mode is offered on every configured server.
     */
    @JvmStatic
    fun supportYouthMode(server: String?): Boolean = !server.isNullOrEmpty()

    /**
     * The newer anti-fraud tip flow (tips pushed with the login) is off: tips are queried.
     */
    @JvmStatic
    fun useNewAnti(): Boolean = false

    @JvmStatic
    fun canUseConfiguredDoH(): Boolean = false

    /**
     * Most images sent in one message.
     */
    @JvmStatic
    fun imgMsgMultiLimit(): Int = 9

    @JvmStatic
    fun videocompress_enable(): Boolean = true

    @JvmStatic
    fun akcjpg_enable(): Boolean = true

    /**
     * Images loaded per page of the album grid.
     */
    @JvmStatic
    fun imgAlbumPageNum(): Int = 60
}
