/*
 * Static steps of the purchase flow used by Purchase, PurchaseHandler and TaskThread. init does
 * one-time setup and records it in two flags. checkEnvironment turns the stored app id, key and
 * device state into a status code. notifyCallback, notifyListener and handleResult run on the
 * response thread; each either reports to the PurchaseCallback or posts the next step back to the
 * task thread. notifyCallback picks that step from c.a, so the request type and the result code
 * together decide the path.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ccit.mmwlan.MMClientSDK_ForPad;
import com.ccit.mmwlan.phone.MMClientSDK_ForPhone;

import java.util.HashMap;

import mm.purchasesdk.d.a;
import mm.purchasesdk.f.d;
import mm.purchasesdk.j.b;
import mm.purchasesdk.j.c;
import mm.purchasesdk.j.e;
import mm.purchasesdk.j.f;
import mm.purchasesdk.ui.s;

public class PurchaseInternal {

    private static boolean mmSdkInitialized = false;
    private static boolean initialized = false;

    public PurchaseInternal() {
    }

    public static int init(Context context) {
        int ret = 0;
        // initialized is set only when initMmSdk returns 0. A failed init, whether 200 for a null
        // identifier or an initMmSdk code, is therefore repeated in full on the next call.
        if (!initialized) {
            e.a(context.getApplicationInfo().packageName);
            c.b(b.a());
            String identifier = a.a(context);
            if (identifier == null) {
                ret = 200;
            } else {
                c.b(identifier);
                mm.purchasesdk.fingerprint.c.a();
                ret = initMmSdk(context);
                if (ret == 0) {
                    initialized = true;
                }
            }
        }
        return ret;
    }

    public static void startAuthUi() {
        s.a().a(TaskThread.getAuthManager());
    }

    public static void handleResult(Handler taskHandler, Handler responseHandler, PurchaseCallback callback, int code) {
        // 102 and 104 both count as success, and handleOrderResult turns 104 into 102 before
        // posting. The map always holds Paycode and adds OrderId, LeftDay and TradeID only when
        // they are non-blank; for example, an empty LeftDay is left out.
        if (102 == code || 104 == code) {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("Paycode", c.f());
            String orderId = c.v();
            if (orderId != null && orderId.trim().length() != 0) {
                hashMap.put("OrderId", orderId);
            }
            String leftDay = c.u();
            if (leftDay != null && leftDay.trim().length() != 0) {
                hashMap.put("LeftDay", leftDay);
            }
            String tradeId = c.s();
            if (tradeId != null && tradeId.trim().length() != 0) {
                hashMap.put("TradeID", tradeId);
            }
            callback.b(code, hashMap);
        } else {
            if (code == 240) {
                // 240 is the status TaskThread sets when the auth check returns false. Instead of
                // being reported, it opens the auth UI with both handlers and the callback.
                s.a().a(taskHandler, responseHandler, callback, TaskThread.getAuthManager());
            } else {
                callback.b(code, null);
            }
        }
    }

    public static void notifyCallback(Handler taskHandler, PurchaseCallback callback, int code) {
        // A c.a value other than 0, 1 or 2 matches no case, and nothing is reported.
        switch (c.a) {
            case 0:
                callback.b(code);
                break;
            case 1:
                if (code == 100) {
                    // On 100 the query continues on the task thread as what=1, which
                    // TaskThread.queryOrder handles.
                    Message message = taskHandler.obtainMessage();
                    message.what = 1;
                    message.obj = callback;
                    message.sendToTarget();
                } else {
                    callback.a(code, null);
                }
                break;
            case 2:
                if (code == 100) {
                    // On 100 the order continues on the task thread as what=2 with arg1=0, which
                    // TaskHandler sends to doAuth rather than handleOrderResult.
                    Message message = taskHandler.obtainMessage();
                    message.what = 2;
                    message.obj = callback;
                    message.arg1 = 0;
                    message.sendToTarget();
                } else {
                    callback.b(code, null);
                }
                break;
        }

    }

    public static void notifyListener(PurchaseCallback callback, int code) {
        // 101 is the code queryOrder reports when an order ID is stored. The map is built the same
        // way as in handleResult.
        if (code == 101) {
            HashMap<String, String> orderinfo = new HashMap<String, String>();
            String mmOrderid = c.v();
            orderinfo.put("Paycode", c.f());
            if (mmOrderid != null && mmOrderid.trim().length() != 0) {
                orderinfo.put("OrderId", mmOrderid);
            }
            String leftday = c.u();
            if (leftday != null && leftday.trim().length() != 0) {
                orderinfo.put("LeftDay", leftday);
            }
            String tradeId = c.s();
            if (tradeId != null && tradeId.trim().length() != 0) {
                orderinfo.put("TradeID", tradeId);
            }
            callback.a(code, orderinfo);
        } else {
            callback.a(code, null);
        }
    }

    public static int checkEnvironment(Context context) {
        // 112 is kept when the app id or key is blank or the IMSI lookup returns null. Otherwise
        // the checks run in order: f.d false gives 110, c.i() false gives 114, f.c false gives
        // 111, and 0 otherwise. For example, f.d true, c.i() true and f.c false give 111.
        int code = 112;
        String appId = c.d();
        String appKey = c.e();
        if (appId != null && appId.trim().length() != 0) {
            if (appKey != null && appKey.trim().length() != 0) {
                String imsi = d.a(context);
                if (imsi != null) {
                    imsi = imsi.trim();
                    mm.purchasesdk.j.c.i(imsi);
                    mm.purchasesdk.j.c.a(appId, appKey);
                    if (!f.d(context)) {
                        code = 110;
                    } else if (!c.i()) {
                        code = 114;
                    } else if (!f.c(context) && c.i()) {
                        code = 111;
                    } else {
                        code = 0;
                    }
                }
            } else {
                mm.purchasesdk.j.d.c("PurchaseInternal", "appkey is null");
            }
        } else {
            mm.purchasesdk.j.d.c("PurchaseInternal", "appid is null");
        }
        return code;
    }


    private static int initMmSdk(Context context) {
        if (!mmSdkInitialized) {
            try {
                if (!c.i()) {
                    return 114;
                }
                // Result codes 1 to 4 map to 210 to 213, and any other value counts as success; an
                // exception maps to 214.
                int resuleCode = MMClientSDK_ForPhone.initialMMSDK(context, f.a());
                if (resuleCode == 1) {
                    return 210;
                }
                if (resuleCode == 2) {
                    return 211;
                }
                if (resuleCode == 3) {
                    return 212;
                }
                if (resuleCode == 4) {
                    return 213;
                }
            } catch (Exception e) {
                mm.purchasesdk.j.d.a("InitCASDK", "init mmclientsdk failure", e);
                return 214;
            }
            if (c.i()) {
                c.c(MMClientSDK_ForPhone.getIMSI());
                c.d(MMClientSDK_ForPhone.getDeviceID());
            } else {
                c.c(MMClientSDK_ForPad.getIMSI_PAD());
                c.d(MMClientSDK_ForPad.getDeviceID_PAD());
            }
            // The flag is set only after the IMSI and device ID are stored, so an early return
            // leaves it false and the next call retries.
            mmSdkInitialized = true;
        }
        return 0;
    }

}
