package flipboard.service

import app.di.LocaleManager

object FilterConverter {
    /** The content guide edition the user picked, else the app's locale. */
    @JvmStatic
    fun getContentGuideLocale(): String = flipboardSettings.getString("content_guide_locale", null) ?: LocaleManager.getCurrentLocale()

    /** The language of the content guide edition ("en" for "en_US"). */
    @JvmStatic
    fun getLanguage(): String = getContentGuideLocale().substringBefore('_')
}
