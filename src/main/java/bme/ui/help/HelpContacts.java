package bme.ui.help;

/**
 * Addresses the help menus open. The e-mail and site addresses are placeholders under the reserved
 * example domain.
 */
public class HelpContacts {
    public static final String DEVELOPER_EMAIL = "support@example.com";
    public static final String SITE_TRANSLATE = "https://www.example.com/translate";
    /**
     * Web page of the pro edition in the Google Play store.
     */
    public static final String GOOGLE_PLAY_PRO = "https://play.google.com/store/apps/details?id=biz.velrilix.budgetpro";
}
