package bme.service.share;

import bme.database.sqlbase.BZObject;
import bme.database.sqlobjects.SMSTunes;
import bme.database.xmlbase.CalendarTransform;

import java.io.File;
import java.util.Calendar;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Шаблоны SMS для обмена: читаются и пишутся в XML вместе с адресами отправителей и странами.
 */
public class ShareableSMSTunes extends SMSTunes {

    public ShareableSMSTunes() {
        super();
    }

    /**
     * Переносит в шаблоны сохранённые в базе значения их локальных шаблонов, чтобы в копию попало
     * то, что записано. Шаблоны без локального двойника не меняются.
     */
    public void prepareForBackup(boolean onlyChecked) {
        for (BZObject object : getObjects()) {
            ShareableSMSTune shareableSMSTune = (ShareableSMSTune) object;
            if ((!onlyChecked || shareableSMSTune.getChecked()) && shareableSMSTune.getLocalSMSTune() != null) {
                shareableSMSTune.prepareForBackup();
            }
        }
    }

    /**
     * Ошибки записи только печатаются, как и при чтении.
     */
    public void saveToXMLFile(File dir, String fileName) {
        Matcher matcher = new Matcher() {
            public Transform<?> match(@SuppressWarnings("rawtypes") Class valueType) throws Exception {
                if (Calendar.class.isAssignableFrom(valueType))
                    return new CalendarTransform();

                return null;
            }
        };
        Serializer serializer = new Persister(matcher);

        try {
            serializer.write(this, new File(dir, fileName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
