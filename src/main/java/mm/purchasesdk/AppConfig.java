/*
 * Reads the app's purchase settings from the XML string returned by d.a() and keeps the raw text
 * of its APPID, APPKEY and PAYCODE elements. parseConfig must run first. Each getter then passes
 * the stored value through IdentifyApp.decryptPapaya, so a getter called before a successful parse
 * hands it null.
 */
package mm.purchasesdk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import mm.purchasesdk.d.a;
import mm.purchasesdk.f.d;
import mm.purchasesdk.fingerprint.IdentifyApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppConfig {
    private final static String TAG = a.class.getSimpleName();
    private String appId;
    private String appKey;
    private String payCode;

    public AppConfig() {
        this.appId = null;
        this.appKey = null;
        this.payCode = null;
    }

    public int parseConfig() {
        // 200 is the failure code returned from both catch blocks; a parse that reaches the end of
        // the document returns 0.
        int ret = 200;
        String content = d.a();

        try {
            int event = 0;
            XmlPullParserFactory factory = XmlPullParserFactory
                    .newInstance();
            XmlPullParser xmlPaser = factory.newPullParser();
            byte[] bt = content.getBytes();
            InputStream in = new ByteArrayInputStream(bt);
            xmlPaser.setInput(in, "utf-8");
            event = xmlPaser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_TAG: {
                        String tag = xmlPaser.getName();
                        // Element names are matched case-sensitively. A repeated element
                        // overwrites the earlier value, and a missing one leaves its field null.
                        if ("APPID".equals(tag)) {
                            this.appId = xmlPaser.nextText();
                        } else if ("APPKEY".equals(tag)) {
                            this.appKey = xmlPaser.nextText();
                        } else if ("PAYCODE".equals(tag)) {
                            this.payCode = xmlPaser.nextText();
                        }
                    }
                }
                // After nextText() the parser sits on the element's end tag, so next() continues
                // past it.
                event = xmlPaser.next();
            }
            return 0;
        } catch (XmlPullParserException ext) {
            mm.purchasesdk.j.d.a(TAG, "failed to read mmiap.xml excepiton. ", ext);
            return ret;
        } catch (IOException ioe) {
            mm.purchasesdk.j.d.a(TAG, "failed to read mmiap.xml. io excetion ", ioe);
            return ret;
        }
    }

    public String getAppId() {
        return IdentifyApp.decryptPapaya(this.appId);
    }

    public String getAppKey() {
        return IdentifyApp.decryptPapaya(this.appKey);
    }

    public String getPayCode() {
        return IdentifyApp.decryptPapaya(this.payCode);
    }
}
