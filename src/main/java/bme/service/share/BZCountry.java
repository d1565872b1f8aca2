package bme.service.share;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.simpleframework.xml.Element;

/**
 * Страна устройства в пакете шаблонов: код ISO страны SIM-карты, иначе сети, иначе локали.
 */
public class BZCountry {

    @Element(required = false)
    private String mCode;

    public BZCountry() {
    }

    public BZCountry(Context context) {
        String code = null;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            code = telephonyManager.getSimCountryIso();
            if (code == null || code.isEmpty()) {
                code = telephonyManager.getNetworkCountryIso();
            }
        }
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getCountry();
        }
        mCode = code.toLowerCase(Locale.US);
    }
}
