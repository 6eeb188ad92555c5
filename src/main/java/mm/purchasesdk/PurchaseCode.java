package mm.purchasesdk;

import java.util.HashMap;

/**
 * Everything is static, so the class works as a namespace plus two pieces of shared state, the
 * lazily built table and the status code. Every code is a static final int with a constant
 * initializer, so callers can use the codes as case labels in a switch. Every code value is
 * distinct, so no two constants share a key in the table.
 */
public class PurchaseCode {
		
		/**
		 * This is a String, not a code. Both lookups return it as the fallback text when a code
		 * has no table entry, so it must never be passed as a code or compared against int
		 * results.
		 */
		public static final String UNDEFINED_ERR = "未定义错误";
		/**
		 * Zero serves two roles: it is the initial value of statusCode, and it has its own table
		 * entry that reads as an unknown platform error. So getDescription(0) returns that entry's
		 * text, not UNDEFINED_ERR.
		 */
		public static final int UNKNOWN_ERR = 0;
		/**
		 * 初始化成功
		 */
		public static final int INIT_OK = 100;
		/**
		 * 查询成功
		 */
		public static final int QUERY_OK = 101;
		/**
		 * 订购成功
		 */
		public static final int ORDER_OK = 102;
		/**
		 * 退订成功
		 */
		public static final int UNSUB_OK = 103;
		/**
		 * 该商品已经购买
		 */
		public static final int AUTH_OK = 104;

		/**
		 * Response校验出错
		 */
		public static final int RESPONSE_ERR = 121;
				
		////初始化的错误码 以210到221命名 //////////////////

		/**
		 * SDK初始化失败
		 */
		public static final int APPLYCERT_IMEI_ERR = 210;
		
		/**
		 * SDK初始化失败
		 */
		public static final int APPLYCERT_APP_ERR = 211;

		/**
		 * SDK初始化失败
		 */
		public static final int APPLYCERT_CONFIG_ERR = 212;
		
		/**
		 * SDK初始化失败
		 */
		public static final int APPLYCERT_OTHER_ERR = 214;
		
		/**
		 * SDK初始化失败
		 */
		public static final int APPLYCERT_VALUE_ERR = 213;

		/**
		 * Sid生成失败
		 */
		public static final int CETRT_SID_ERR = 215;
		
		/**
		 * PKI生成失败
		 */
		public static final int CERT_PKI_ERR = 216;
		
		/**
		 * 公钥生成失败
		 */
		public static final int CERT_PUBKEY_ERR = 217;
		
		/**
		 * IMSI读取失败
		 */
		public static final int CERT_IMSI_ERR = 218;
		
		/**
		 * 申请安全凭证失败，网络连接异常
		 */
		public static final int CERT_NETWORK_FAIL = 219;
		
		/**
		 * 短信未到达
		 */
		public static final int CERT_SMS_ERR = 220;
		
		/**
		 * SDK初始化失败
		 */
		public static final int CERT_EXCEPTION = 221;
		///////////////////////////////////////////////////////////////////////////

		/**
		 * SDK正在运行，禁止再次调用
		 */
		public static final int SDK_RUNNING = 120;
		///////////////////////////////////////////////////////////////////////////////

		//运行环境相关的错误码//////////////////////////
		/**
		 * SDK运行环境错误，网络无连接
		 */
		public static final int NONE_NETWORK = 110;
		
		/**
		 * SDK运行环境错误，网络运营商错误
		 */
		public static final int NOT_CMCC_ERR = 111;

		/**
		 * SDK运行环境错误，参数错误
		 */
		public static final int PARAMETER_ERR = 112;
		
		/**
		 * SDK运行环境错误，初始化错误
		 */
		public static final int NOTINIT_ERR = 113;
		/**
		 * SDK运行环境错误，暂不支持无3G模组的平板电脑设备
		 */
		public static final int NOGSM_ERR = 114;
		/**
		 * SDK运行环境错误，网络超时
		 */
		public static final int NETWORKTIMEOUT_ERR = 115;
		/**
		 * SDK正在运行，禁止再次调用
		 */
		public static final int NOMOREREQUEST_ERR = 116;
		/**
		 * xml文件解析异常
		 */
		public static final int XML_EXCPTION_ERROR = 117;
		/**
		 * sid签名错误
		 */
		public static final int INVALID_SIDSIGN_ERR = 118;

		/**
		 * 协议出错
		 */
		public static final int PROTOCOL_ERR = 119;

		///////////////////////////////////////////////////////////////////////////////

		// loadchannel 的错误码///////////////////////
		public static final int LOADCHANNEL_ERR = 200;
		/**
		 * response解析失败
		 */		
		public static final int UNSUPPORT_ENCODING_ERR = 300;
		///////////////////////////////////////////////////////////////////////////////

		//Query中的错误码 以500到512为命名///////////////////////////////
		/**
		 * 查询失败，用户未订购该业务
		 */
		public static final int QUERY_NOT_FOUND = 501;
		/**
		 * 查询失败，计费点代码错误或不存在
		 */
		public static final int QUERY_PAYCODE_ERROR = 502;
		/**
		 * 查询失败，没有授权调用该能力
		 */
		public static final int QUERY_NO_AUTHORIZATION = 503;
		/**
		 * 查询失败，能力服务忙
		 */
		public static final int QUERY_CSSP_BUSY = 504;
		/**
		 * 查询失败，其他，平台未知错误
		 */
		public static final int QUERY_OTHER_ERROR = 505;
		/**
		 * 查询失败，用户身份验证失败
		 */
		public static final int QUERY_INVALID_USER = 506;
		/**
		 * 查询失败，应用身份验证失败
		 */
		public static final int QUERY_INVALID_APP = 507;
		/**
		 * 查询失败，制作授权文件错误
		 */
		public static final int QUERY_LICENSE_ERROR = 508;
		/**
		 * 查询失败，数字签名不正确
		 */
		public static final int QUERY_INVALID_SIGN = 509;
		/**
		 * 查询失败，sid签名不正确
		 */
		public static final int QUERY_INVALID_SIDSIGN = 510;
		/**
		 * 查询失败，请求能力不存在
		 */
		public static final int QUERY_NO_ABILITY = 511;
		/**
		 * 查询失败，应用不存在
		 */
		public static final int QUERY_NO_APP = 512;
		/**
		 * 查询失败，用户被冻结
		 */
		public static final int QUERY_FROZEN = 500;

		///////////////////////////////////////////////////////////////////////////////

		//Order中的错误码///////////////////////////////////
		/**
		 * 订购失败，无效的订购数量
		 */
		public static final int BILL_INVALID_ORDERCOUNT = 417;
		/**
		 * 订购失败，未知错误
		 */
		public static final int BILL_UNDEFINED_ERROR = 416;
		/**
		 * 订购失败，应用不存在
		 */
		public static final int BILL_NO_APP = 415;
		/**
		 * 订购失败，请求能力不存在
		 */
		public static final int BILL_NO_ABILITY = 414;
		/**
		 * 订购失败，sid签名不正确
		 */
		public static final int BILL_INVALID_SIDSIGN = 413;
		/**
		 * 订购失败，数字签名不正确
		 */
		public static final int BILL_INVALID_SIGN = 412;
		/**
		 * 订购失败,挑战问题回答错误,即动态指纹错误
		 */
		public static final int BILL_DYMARK_ERROR = 411;
		/**
		 * 订购失败，制作授权文件错误
		 */
		public static final int BILL_LICENSE_ERROR = 410;
		/**
		 * 订购失败，应用身份验证失败
		 */
		public static final int BILL_INVALID_APP = 409;
		/**
		 * 订购失败，用户身份验证失败
		 */
		public static final int BILL_INVALID_USER = 408;
		/**
		 * 订购失败，能力服务忙
		 */
		public static final int BILL_CSSP_BUSY = 406;
		/**
		 * 订购失败，会话无效
		 */
		public static final int BILL_INVALID_SESSION = 405;
		/**
		 * 订购失败，支付密码错误
		 */
		public static final int BILL_PW_FAIL = 404;
		/**
		 * 订购失败,验证码输入错误.出现该错误会重新启动订购流程
		 */
		public static final int BILL_CHECKCODE_ERROR = 403;
		/**
		 * 订购失败，无法显示订购对话框
		 */
		public static final int BILL_DIALOG_SHOWERROR = 402;
		/**
		 * 订购失败,动态指纹生成失败
		 */
		public static final int BILL_DYMARK_CREATE_ERROR = 400;

		/**
		 * 订购失败，取消支付
		 */
		public static final int BILL_CANCEL_FAIL = 401;

		/**
		 * 订购失败,内部未知错误
		 */
		public static final int BILL_INTERNAL_FAIL =421 ;

		/**
		 * 订购失败,短信验证码输入错误
		 */
		public static final int BILL_SMSCODE_ERROR = 420;
		
		/**
		 * 订购失败，业务不存在
		 */
		public static final int BILL_NO_BUSINESS = 419;
		
		/**
		 * 订购失败，SDK内部错误
		 */
		public static final int BILL_SDK_ERROR = 418;
		///////////////////退订的错误码以460到469命名////////////////////////

		/**
		 * 退订失败，计费点代码错误或不存在
		 */
		public static final int UNSUB_PAYCODE_ERROR = 460;

		/**
		 * 退订失败，没有授权调用该能力
		 */
		public static final int UNSUB_NO_AUTHORIZATION = 461;
		/**
		 * 退订失败,sid签名制作错误
		 */
		public static final int UNSUB_INVALID_SIDSIGN = 462;
		/**
		 * 退订失败，能力服务忙
		 */
		public static final int UNSUB_CSSP_BUSY = 463;
		/**
		 * 退订失败，用户身份验证失败
		 */
		public static final int UNSUB_INVALID_USER = 464;
		/**
		 * 退订失败，制作授权文件错误
		 */
		public static final int UNSUB_LICENSE_ERROR = 465;
		/**
		 * 退订失败，请求能力不存在
		 */
		public static final int UNSUB_NO_ABILITY = 466;
		/**
		 * 退订失败，应用不存在
		 */
		public static final int UNSUB_NO_APP = 467;
		/**
		 * 退订失败,用户未订购该业务
		 */
		public static final int UNSUB_NOT_FOUND = 468;
		/**
		 * 退订失败，内部错误
		 */
		public static final int UNSUB_INTERNAL_ERROR = 469;

		///////////////////版权文件错误码以230到233命名//////////////
		/**
		 * 版权文件解析失败
		 */
		public static final int COPYRIGHT_PARSE_ERR = 230;
		/**
		 * 版权文件不存在
		 */
		public static final int COPYRIGHT_NOTFOUND_ERR = 231;
		
		/**
		 * 版权文件申请失败
		 */
		public static final int COPYRIGHT_PROTOCOL_ERR = 232;
		
		/**
		 * 版权文件校验失败
		 */
		public static final int COPYRIGHT_VALIDATE_FAIL = 233;
		
		/////////////////////鉴权错误码以240到273命名 //////////////////////////////////////////
		/**
		 * 鉴权失败，用户未订购该业务，可以订购
		 */
		public static final int AUTH_NOORDER = 240;

		/**
		 * 鉴权失败，授权文件解析失败
		 */
		public static final int AUTH_PARSE_FAIL = 241;
		
		/**
		 * 鉴权失败，授权文件校验失败
		 */
		public static final int AUTH_VALIDATE_FAIL = 242;

		/**
		 * 鉴权失败，静态指纹生成失败
		 */
		public static final int AUTH_STATICMARK_FIALED = 243;
		
		/**
		 * 鉴权失败，用户未订购该业务，可以订购
		 */
		public static final int AUTH_NOT_FOUND = 244;
		
		/**
		 * 鉴权失败，用户未订购该业务，但业务目前不允许订购
		 */
		public static final int AUTH_FORBIDDEN = 245;
		
		/**
		 * 鉴权失败，用户已订购，但订购关系暂停
		 */
		public static final int AUTH_FROZEN = 246;
		
		/**
		 * 鉴权失败，计费点代码错误或不存在
		 */
		public static final int AUTH_PAYCODE_ERROR = 247;
		
		/**
		 * 鉴权失败，没有授权调用该能力
		 */
		public static final int AUTH_NO_AUTHORIZATION = 248;
		
		/**
		 * 鉴权失败，能力服务忙
		 */
		public static final int AUTH_CSSP_BUSY = 249;
		
		/**
		 * 鉴权失败，其他，平台未知错误
		 */
		public static final int AUTH_OTHER_ERROR = 250;
		
		/**
		 * 鉴权失败,鉴权指纹解密失败
		 */
		public static final int AUTH_STATICMARK_DECRY_FAILED = 251;
		
		/**
		 * 鉴权失败,鉴权指纹校验失败
		 */
		public static final int AUTH_STATICMARK_VERIFY_FAILED = 252;
		
		/**
		 * 鉴权失败，没有相应的挑战问题
		 */
		public static final int AUTH_NO_DYQUESTION = 253;
		
		/**
		 * 鉴权失败，用户身份验证失败
		 */
		public static final int AUTH_INVALID_USER = 254;
		
		/**
		 * 鉴权失败，应用身份验证失败
		 */
		public static final int AUTH_INVALID_APP = 255;
		
		/**
		 * 鉴权失败，制作授权文件错误
		 */
		public static final int AUTH_LICENSE_ERROR = 256;
		
		/**
		 * 鉴权失败，数字签名不正确
		 */
		public static final int AUTH_INVALID_SIGN = 257;
		
		/**
		 * 鉴权失败，SID签名不正确
		 */
		public static final int AUTH_INVALID_SIDSIGN = 258;
		
		/**
		 * 鉴权失败，请求能力不存在
		 */
		public static final int AUTH_NO_ABILITY = 259;
		
		/**
		 * 鉴权失败，应用不存在
		 */
		public static final int AUTH_NO_APP = 260;
		
		/**
		 * 鉴权失败，多次计费点(0期限)用户已订购，在订购间隔时间内
		 */
		public static final int AUTH_TIME_LIMIT = 261;
		
		/**
		 * 鉴权失败，未定义的错误
		 */
		public static final int AUTH_UNDEFINED_ERROR = 262;
		
		/**
		 * 鉴权失败，sdk内部错误
		 */
		public static final int AUTH_SDK_ERROR = 263;
		
		/**
		 * 鉴权失败，业务不存在
		 */
		public static final int AUTH_NO_BUSINESS = 264;
		
		
		/**
		 * 用户未订购该业务，可以订购，但业务不需要图形验证码
		 */
		public static final int AUTH_NO_PICODE = 265;
		
		/**
		 * 鉴权失败,订购个数超出限制
		 */
		public static final int AUTH_INVALID_ORDERCOUNT = 266;

		/**
		 * 如果客户端正在申请授权文件，不允许再次申请，只能等待上次申请结束后，再次申请
		 */
		public static final int AUTH_FORBID_CHECK_CERT = 267;

		/**
		 * 鉴权失败, 应用内支付开关关闭，不能订购业务
		 */
		public static final int AUTH_FORBID_ORDER = 268;

		/**
		 * 鉴权失败， 用户未订购该业务，但应用来源不可靠，不允许用户订购 (无应用下载记录)
		 */
		public static final int AUTH_NOT_DOWNLOAD = 269;

		/**
		 * 鉴权失败， 您今天消费的费用已累计超过今日限额，暂时无法继续购买
		 */
		public static final int AUTH_OVER_COMSUMPTION = 270;

		/**
		 * 鉴权失败， 您目前话费余额不足，请充值后再继续购买本应用内商品
		 */
		public static final int AUTH_INSUFFICIENT_FUNDS = 271;

		/**
		 * 鉴权失败， 交易ID出错
		 */
		public static final int AUTH_TRADEID_ERROR = 272;

		/**
		 * 鉴权失败， 商品信息为空
		 */
		public static final int AUTH_PRODUCT_ERROR = 273;


		
		// 状态码，存储各个接口的返回代码
		private static int statusCode = UNKNOWN_ERR;
		// 初始化获取错误代码的详细信息
		private static HashMap mCodeInfo;

		// 静态函数，根据代码返回详细错误信息
	    public static String getDescription(int code) {
	        // The table is built lazily on first use. Nothing in the class sets mCodeInfo back to
	        // null, so after the first build every later call reuses the same map.
	        if (mCodeInfo == null) {
	            // init fills in every entry before it returns, so the get below sees the complete
	            // table on the very first call.
	            init();
	        }
	        // The int argument is autoboxed to an Integer, and it matches the autoboxed keys
	        // stored by init because Integer equality compares values. No stored value is null, so
	        // a non-null result means the code has an entry. Example: ORDER_OK (102) finds its
	        // entry and returns the order-success text.
	        if (mCodeInfo.get(code) != null) {
	            // The map is a raw HashMap, so the value comes back as Object and needs this cast.
	            // Every value init stores is a PurchaseCodeInfo, so the cast holds.
	            return ((PurchaseCodeInfo) mCodeInfo.get(code)).description;
	        }
	        // Example: 407 has no constant and no entry (it falls between BILL_CSSP_BUSY 406 and
	        // BILL_INVALID_USER 408), so the lookup ends here and returns UNDEFINED_ERR.
	        return UNDEFINED_ERR;
	    }

	    // 静态函数，根据代码返回详细错误信息
	    public static String getReason(int code) {
	        // Same lazy build as getDescription. Either method can be the first one called, and
	        // both read the same table.
	        if (mCodeInfo == null) {
		    init();
		}
		if (mCodeInfo.get(code) != null) {
		    // The reason usually repeats the description word for word, but not always. For
		    // NOTINIT_ERR the description reports an initialization error while the reason says
		    // the SDK is running and not initialized. For AUTH_TIME_LIMIT the reason drops the
		    // leading authorization-failed prefix.
		    return ((PurchaseCodeInfo) mCodeInfo.get(code)).reason;
		}
		// This is the same fallback as getDescription, so for an unmapped code both methods return
		// identical text.
		return UNDEFINED_ERR;
	    }
		
		 // 静态函数，返回当前状态码
	    public static int getStatusCode() {
	        // Returns the value last stored by setStatusCode, or UNKNOWN_ERR (0) if it was never
	        // set. A single value is shared by every caller of the class, so a later setStatusCode
	        // from any step replaces the result of an earlier one.
	        return statusCode;
	    }
	    
	    // 静态函数，设置当前状态码
	    public static void setStatusCode(int s) {
	    	// The value is stored without any check. Any int is accepted, including codes with no
	    	// table entry; looking those up later yields UNDEFINED_ERR.
	    	statusCode = s;
	    }

		// 错误类别的信息
	    private static void init() {
	        // Each call starts a fresh map. The two lookups call init only while mCodeInfo is
	        // null.
	        mCodeInfo = new HashMap();
		
			// Each put keys the entry by the autoboxed code. HashMap.put replaces the value of an
			// existing key, so when the same code is put twice, the later put in this method
			// decides the text.
			mCodeInfo.put(INIT_OK, new PurchaseCodeInfo("初始化成功", "初始化成功"));
			mCodeInfo.put(QUERY_OK, new PurchaseCodeInfo("查询成功", "查询成功"));
			mCodeInfo.put(ORDER_OK, new PurchaseCodeInfo("订购成功", "订购成功"));
			mCodeInfo.put(UNSUB_OK, new PurchaseCodeInfo("退订成功", "退订成功"));
			mCodeInfo.put(AUTH_OK, new PurchaseCodeInfo("该商品已经购买", "该商品已经购买"));
			mCodeInfo.put(RESPONSE_ERR, new PurchaseCodeInfo("Response校验出错",
					"Response校验出错"));

			// The five APPLYCERT codes from 210 to 214 all carry the same generic init-failure
			// text. The text alone cannot tell them apart, so a caller that needs the cause must
			// compare the code itself.
			mCodeInfo.put(APPLYCERT_IMEI_ERR, new PurchaseCodeInfo("SDK初始化失败",
					"SDK初始化失败"));
			mCodeInfo.put(APPLYCERT_APP_ERR, new PurchaseCodeInfo("SDK初始化失败",
					"SDK初始化失败"));
			mCodeInfo.put(APPLYCERT_CONFIG_ERR, new PurchaseCodeInfo("SDK初始化失败",
					"SDK初始化失败"));
			mCodeInfo.put(APPLYCERT_OTHER_ERR, new PurchaseCodeInfo("SDK初始化失败",
					"SDK初始化失败"));
			
			mCodeInfo.put(APPLYCERT_VALUE_ERR, new PurchaseCodeInfo("SDK初始化失败",
					"SDK初始化失败"));

			mCodeInfo.put(CETRT_SID_ERR, new PurchaseCodeInfo("SID生成失败",
					"SID生成失败"));

			mCodeInfo.put(CERT_EXCEPTION, new PurchaseCodeInfo("SDK初始化失败",

			"SDK初始化失败"));

			mCodeInfo.put(CERT_IMSI_ERR, new PurchaseCodeInfo("IMSI读取失败",

			"IMSI读取失败"));

			// This text for CERT_NETWORK_FAIL (219) is later overwritten by a second put with the
			// same key further down. Lookups for 219 therefore return the security-credential
			// network-error text, not this shorter one.
			mCodeInfo.put(CERT_NETWORK_FAIL, new PurchaseCodeInfo("网络连接失败",

			"网络连接失败"));

			mCodeInfo.put(CERT_PKI_ERR, new PurchaseCodeInfo("PKI码生成失败",

			"PKI码生成失败"));

			mCodeInfo.put(CERT_PUBKEY_ERR, new PurchaseCodeInfo("公钥生成失败",

			"公钥生成失败"));

			mCodeInfo.put(CERT_SMS_ERR, new PurchaseCodeInfo("短信未到达",

			"短信未到达"));

			// SDK_RUNNING (120) and NOMOREREQUEST_ERR (116) are stored with identical texts, so
			// only the code distinguishes them.
			mCodeInfo.put(SDK_RUNNING, new PurchaseCodeInfo(
					"SDK正在运行，禁止再次调用", "SDK正在运行，禁止再次调用"));

			mCodeInfo.put(NONE_NETWORK, new PurchaseCodeInfo(
					"SDK运行环境错误，网络无连接", "SDK运行环境错误，网络无连接"));

			mCodeInfo.put(NOT_CMCC_ERR, new PurchaseCodeInfo(
					"SDK运行环境错误，网络运营商错误", "SDK运行环境错误，网络运营商错误"));

			mCodeInfo.put(PARAMETER_ERR, new PurchaseCodeInfo(
					"SDK运行环境错误，参数错误", "SDK运行环境错误，参数错误"));

			// This is one of the entries whose reason differs from its description, so getReason
			// and getDescription return different strings for 113.
			mCodeInfo.put(NOTINIT_ERR, new PurchaseCodeInfo(
					"SDK运行环境错误，初始化错误", "SDK正在运行，未初始化"));
			
			mCodeInfo.put(NOGSM_ERR, new PurchaseCodeInfo(
					"SDK运行环境错误，暂不支持无3G模组的平板电脑设备", "SDK运行环境错误，暂不支持无3G模组的平板电脑设备"));
			
			mCodeInfo.put(NETWORKTIMEOUT_ERR, new PurchaseCodeInfo(
					"SDK运行环境错误，网络超时", "SDK运行环境错误，网络超时"));
			
			mCodeInfo.put(NOMOREREQUEST_ERR, new PurchaseCodeInfo(
					"SDK正在运行，禁止再次调用", "SDK正在运行，禁止再次调用"));

			mCodeInfo.put(UNSUPPORT_ENCODING_ERR, new PurchaseCodeInfo(
					"response解析失败", "response解析失败"));

			mCodeInfo.put(XML_EXCPTION_ERROR, new PurchaseCodeInfo(
					"xml文件解析异常", "xml文件解析异常"));

			// This is the second put for key 219, and because it comes later it replaces the
			// earlier entry. Moving it above the first put would flip which text both lookups
			// return.
			mCodeInfo.put(CERT_NETWORK_FAIL, new PurchaseCodeInfo(
					"申请安全凭证失败，网络连接异常", "申请安全凭证失败，网络连接异常"));
			mCodeInfo.put(INVALID_SIDSIGN_ERR, new PurchaseCodeInfo("SID签名错误",
					"SID签名错误"));
			mCodeInfo.put(PROTOCOL_ERR, new PurchaseCodeInfo("协议出错", "协议出错"));

			// Code 200 has its own block of constants; its text says the channel file could not be
			// read.
			mCodeInfo.put(LOADCHANNEL_ERR, new PurchaseCodeInfo("渠道文件读取出错",
					"渠道文件读取出错"));
			/*
			 *添加计费的错误信息 
			 */

			mCodeInfo.put(BILL_INVALID_ORDERCOUNT, new PurchaseCodeInfo("订购失败，无效的订购数量", "订购失败，无效的订购数量"));
			
			/*
			 * 添加查询和鉴权相关的错误信息
			 */

			// queryresult
			mCodeInfo.put(QUERY_NOT_FOUND, new PurchaseCodeInfo(
					"查询失败，用户未订购该业务", "查询失败，用户未订购该业务"));
			mCodeInfo.put(QUERY_PAYCODE_ERROR, new PurchaseCodeInfo(
					"查询失败，计费点代码错误或不存在", "查询失败，计费点代码错误或不存在"));
			mCodeInfo.put(QUERY_NO_AUTHORIZATION, new PurchaseCodeInfo(
					"查询失败，没有授权调用该能力", "查询失败，没有授权调用该能力"));
			mCodeInfo.put(QUERY_CSSP_BUSY, new PurchaseCodeInfo("查询失败，能力服务忙",
					"查询失败，能力服务忙"));
			mCodeInfo.put(QUERY_OTHER_ERROR, new PurchaseCodeInfo(
					"查询失败，其他，平台未知错误", "查询失败，其他，平台未知错误"));
			// The entry for code 0 sits among the query entries, but it belongs to UNKNOWN_ERR and
			// covers the initial statusCode value.
			mCodeInfo.put(UNKNOWN_ERR, new PurchaseCodeInfo("平台未知错误", "平台未知错误"));
			mCodeInfo.put(QUERY_INVALID_USER, new PurchaseCodeInfo("查询失败，用户身份验证失败",
					"查询失败，用户身份验证失败"));
			mCodeInfo.put(QUERY_INVALID_APP, new PurchaseCodeInfo("查询失败，应用身份验证失败",
					"查询失败，应用身份验证失败"));
			mCodeInfo.put(QUERY_LICENSE_ERROR, new PurchaseCodeInfo("查询失败，制作授权文件错误",
					"查询失败，制作授权文件错误"));
			mCodeInfo.put(QUERY_INVALID_SIGN, new PurchaseCodeInfo("查询失败，数字签名不正确",
					"查询失败，数字签名不正确"));
			mCodeInfo.put(QUERY_INVALID_SIDSIGN, new PurchaseCodeInfo(
					"查询失败，sid签名不正确", "查询失败，sid签名不正确"));
			mCodeInfo.put(QUERY_NO_ABILITY, new PurchaseCodeInfo("查询失败，请求能力不存在",
					"查询失败，请求能力不存在"));
			mCodeInfo.put(QUERY_NO_APP, new PurchaseCodeInfo("查询失败，应用不存在",
					"查询失败，应用不存在"));

			// authresult
			mCodeInfo.put(AUTH_NOORDER, new PurchaseCodeInfo(
					"鉴权失败，用户未订购该业务，可以订购", "鉴权失败，用户未订购该业务，可以订购"));
			mCodeInfo.put(AUTH_PARSE_FAIL, new PurchaseCodeInfo(
					"鉴权失败，授权文件解析失败", "鉴权失败，授权文件解析失败"));
			mCodeInfo.put(AUTH_VALIDATE_FAIL, new PurchaseCodeInfo("鉴权失败，授权文件校验失败",
					"鉴权失败，授权文件校验失败"));
			mCodeInfo.put(AUTH_STATICMARK_FIALED, new PurchaseCodeInfo(
					"鉴权失败，静态指纹生成失败", "鉴权失败，静态指纹生成失败"));
			mCodeInfo.put(AUTH_NOT_FOUND, new PurchaseCodeInfo("鉴权失败，用户未订购该业务，可以订购",
					"鉴权失败，用户未订购该业务，可以订购"));
			mCodeInfo.put(AUTH_FORBIDDEN, new PurchaseCodeInfo(
					"鉴权失败，用户未订购该业务，但业务目前不允许订购", "鉴权失败，用户未订购该业务，但业务目前不允许订购"));
			mCodeInfo.put(AUTH_FROZEN, new PurchaseCodeInfo(
					"鉴权失败，用户已订购，但订购关系暂停", "鉴权失败，用户已订购，但订购关系暂停"));
			mCodeInfo.put(AUTH_PAYCODE_ERROR, new PurchaseCodeInfo(
					"鉴权失败，计费点代码错误或不存在", "鉴权失败，计费点代码错误或不存在"));
			mCodeInfo.put(AUTH_NO_AUTHORIZATION, new PurchaseCodeInfo(
					"鉴权失败，没有授权调用该能力", "鉴权失败，没有授权调用该能力"));
			mCodeInfo.put(AUTH_CSSP_BUSY, new PurchaseCodeInfo("鉴权失败，能力服务忙",
					"鉴权失败，能力服务忙"));
			mCodeInfo.put(AUTH_OTHER_ERROR, new PurchaseCodeInfo(
					"鉴权失败，其他，平台未知错误", "鉴权失败，其他，平台未知错误"));
			mCodeInfo.put(AUTH_STATICMARK_DECRY_FAILED, new PurchaseCodeInfo(
					"鉴权失败,鉴权指纹解密失败", "鉴权失败,鉴权指纹解密失败"));
			mCodeInfo.put(AUTH_STATICMARK_VERIFY_FAILED, new PurchaseCodeInfo(
					"鉴权失败,鉴权指纹校验失败", "鉴权失败,鉴权指纹校验失败"));
			mCodeInfo.put(AUTH_NO_DYQUESTION, new PurchaseCodeInfo(
					"鉴权失败,没有应对的挑战问题", "鉴权失败,没有应对的挑战问题"));
			mCodeInfo.put(AUTH_INVALID_USER, new PurchaseCodeInfo("鉴权失败，用户身份验证失败",
					"鉴权失败，用户身份验证失败"));
			mCodeInfo.put(AUTH_INVALID_APP, new PurchaseCodeInfo("鉴权失败，应用身份验证失败",
					"鉴权失败，应用身份验证失败"));
			mCodeInfo.put(AUTH_LICENSE_ERROR, new PurchaseCodeInfo("鉴权失败，制作授权文件错误",
					"鉴权失败，制作授权文件错误"));
			mCodeInfo.put(AUTH_INVALID_SIGN, new PurchaseCodeInfo("鉴权失败，数字签名不正确",
					"鉴权失败，数字签名不正确"));
			mCodeInfo.put(AUTH_INVALID_SIDSIGN, new PurchaseCodeInfo(
					"鉴权失败，SID签名不正确", "鉴权失败，SID签名不正确"));
			mCodeInfo.put(AUTH_NO_ABILITY, new PurchaseCodeInfo("鉴权失败，请求能力不存在",
					"鉴权失败，请求能力不存在"));
			mCodeInfo.put(AUTH_NO_APP, new PurchaseCodeInfo("鉴权失败，应用不存在",
					"鉴权失败，应用不存在"));
			// The reason for 261 omits the authorization-failed prefix that the description
			// carries.
			mCodeInfo.put(AUTH_TIME_LIMIT, new PurchaseCodeInfo(
					"鉴权失败，多次计费点(0期限)用户已订购，在订购间隔时间内",
					"多次计费点(0期限)用户已订购，在订购间隔时间内"));
			mCodeInfo.put(AUTH_UNDEFINED_ERROR, new PurchaseCodeInfo(
					"鉴权失败，未定义的错误", "鉴权失败，未定义的错误"));
			mCodeInfo.put(AUTH_SDK_ERROR, new PurchaseCodeInfo(
					"鉴权失败，SDK内部错误", "鉴权失败，SDK内部错误"));
			mCodeInfo.put(AUTH_NO_BUSINESS, new PurchaseCodeInfo(
					"鉴权失败，业务不存在", "鉴权失败，业务不存在"));
			mCodeInfo.put(AUTH_NO_PICODE, new PurchaseCodeInfo(
					"用户未订购该业务，可以订购，但业务不需要图形验证码", "用户未订购该业务，可以订购，但业务不需要图形验证码"));
			mCodeInfo.put(AUTH_INVALID_ORDERCOUNT, new PurchaseCodeInfo(
					"鉴权失败,订购个数超出限制", "鉴权失败,订购个数超出限制"));
			mCodeInfo.put(AUTH_FORBID_CHECK_CERT, new PurchaseCodeInfo(
					"如果客户端正在申请授权文件，不允许再次申请，只能等待上次申请结束后，再次申请", "如果客户端正在申请授权文件，不允许再次申请，只能等待上次申请结束后，再次申请"));
			mCodeInfo.put(AUTH_FORBID_ORDER, new PurchaseCodeInfo(
					"鉴权失败, 应用内支付开关关闭，不能订购业务", "鉴权失败, 应用内支付开关关闭，不能订购业务"));
			mCodeInfo.put(AUTH_NOT_DOWNLOAD, new PurchaseCodeInfo(
					"鉴权失败， 用户未订购该业务，但应用来源不可靠，不允许用户订购 (无应用下载记录)", "鉴权失败， 用户未订购该业务，但应用来源不可靠，不允许用户订购 (无应用下载记录)"));
			mCodeInfo.put(AUTH_OVER_COMSUMPTION, new PurchaseCodeInfo(
					"鉴权失败， 您今天消费的费用已累计超过今日限额，暂时无法继续购买", "鉴权失败， 您今天消费的费用已累计超过今日限额，暂时无法继续购买"));
			mCodeInfo.put(AUTH_INSUFFICIENT_FUNDS, new PurchaseCodeInfo(
					"鉴权失败， 您目前话费余额不足，请充值后再继续购买本应用内商品", "鉴权失败， 您目前话费余额不足，请充值后再继续购买本应用内商品"));

			// The reason has an extra space after the comma that the description lacks. The same
			// holds for AUTH_PRODUCT_ERROR just below, so an exact comparison of description and
			// reason fails for these two codes.
			mCodeInfo.put(AUTH_TRADEID_ERROR, new PurchaseCodeInfo(
					"鉴权失败，交易ID出错", "鉴权失败， 交易ID出错"));

			mCodeInfo.put(AUTH_PRODUCT_ERROR, new PurchaseCodeInfo(
					"鉴权失败，商品信息为空", "鉴权失败， 商品信息为空"));
			
			// order package

			mCodeInfo.put(BILL_DYMARK_CREATE_ERROR, new PurchaseCodeInfo(
					"订购失败,动态指纹生成失败", "订购失败,动态指纹生成失败"));

			mCodeInfo.put(BILL_CANCEL_FAIL, new PurchaseCodeInfo("订购失败，取消支付",
					"订购失败，取消支付"));
			mCodeInfo.put(BILL_DIALOG_SHOWERROR, new PurchaseCodeInfo(
					"订购失败，无法显示订购对话框", "订购失败，无法显示订购对话框"));

			mCodeInfo.put(BILL_CHECKCODE_ERROR, new PurchaseCodeInfo(
					"订购失败,验证码输入错误.出现该错误会重新启动订购流程", "订购失败,验证码输入错误.出现该错误会重新启动订购流程"));

			mCodeInfo.put(BILL_PW_FAIL, new PurchaseCodeInfo("订购失败，支付密码错误",
					"订购失败，支付密码错误"));
			mCodeInfo.put(BILL_INVALID_SESSION, new PurchaseCodeInfo("订购失败，会话无效",
					"订购失败，会话无效"));
			mCodeInfo.put(BILL_CSSP_BUSY, new PurchaseCodeInfo("订购失败，能力服务忙",
					"订购失败，能力服务忙"));
			mCodeInfo.put(BILL_INVALID_USER, new PurchaseCodeInfo("订购失败，用户身份验证失败",
					"订购失败，用户身份验证失败"));
			mCodeInfo.put(BILL_INVALID_APP, new PurchaseCodeInfo("订购失败，应用身份验证失败",
					"订购失败，应用身份验证失败"));
			mCodeInfo.put(BILL_LICENSE_ERROR, new PurchaseCodeInfo(
					"订购失败，制作授权文件错误", "订购失败，制作授权文件错误"));
			mCodeInfo.put(BILL_DYMARK_ERROR, new PurchaseCodeInfo(
					"订购失败,挑战问题回答错误,即动态指纹错误", "订购失败,挑战问题回答错误,即动态指纹错误"));
			mCodeInfo.put(BILL_INVALID_SIGN, new PurchaseCodeInfo("订购失败，数字签名不正确",
					"订购失败，数字签名不正确"));
			mCodeInfo.put(BILL_INVALID_SIDSIGN, new PurchaseCodeInfo(
					"订购失败，sid签名不正确", "订购失败，sid签名不正确"));
			mCodeInfo.put(BILL_NO_ABILITY, new PurchaseCodeInfo("订购失败，请求能力不存在",
					"订购失败，请求能力不存在"));
			mCodeInfo.put(BILL_NO_APP, new PurchaseCodeInfo("订购失败，应用不存在",
					"订购失败，应用不存在"));
			mCodeInfo.put(BILL_UNDEFINED_ERROR, new PurchaseCodeInfo("订购失败，未知错误",
					"订购失败，未知错误"));
			// BILL_INVALID_ORDERCOUNT (417) was already put earlier with the same two strings.
			// This replacement leaves lookups for 417 unchanged.
			mCodeInfo.put(BILL_INVALID_ORDERCOUNT, new PurchaseCodeInfo("订购失败，无效的订购数量", "订购失败，无效的订购数量"));

			// The order range runs from 400 to 421 with no 407. These four entries cover its top
			// end, 418 to 421.
			mCodeInfo.put(BILL_INTERNAL_FAIL, new PurchaseCodeInfo("订购失败,内部未知错误", "订购失败,内部未知错误"));
			mCodeInfo.put(BILL_SMSCODE_ERROR, new PurchaseCodeInfo("订购失败，短信验证码输入错误", "订购失败，短信验证码输入错误"));
			mCodeInfo.put(BILL_NO_BUSINESS, new PurchaseCodeInfo("订购失败，业务不存在", "订购失败，业务不存在"));
			mCodeInfo.put(BILL_SDK_ERROR, new PurchaseCodeInfo("订购失败，SDK内部错误", "订购失败，SDK内部错误"));
			
			// cancel order

			mCodeInfo.put(UNSUB_PAYCODE_ERROR, new PurchaseCodeInfo(
					"退订失败，计费点代码错误或不存在", "退订失败，计费点代码错误或不存在"));
			// The unsubscribe entries fill codes 460 to 469, one for each constant in that block.
			mCodeInfo.put(UNSUB_NO_AUTHORIZATION, new PurchaseCodeInfo(
					"退订失败，没有授权调用该能力", "退订失败，没有授权调用该能力"));
			mCodeInfo.put(UNSUB_INVALID_SIDSIGN, new PurchaseCodeInfo(
					"退订失败，sid签名制作错误", "退订失败，sid签名制作错误"));
			mCodeInfo.put(UNSUB_CSSP_BUSY, new PurchaseCodeInfo("退订失败，能力服务忙",
					"退订失败，能力服务忙"));
			mCodeInfo.put(UNSUB_INVALID_USER, new PurchaseCodeInfo(
					"退订失败，用户身份验证失败", "退订失败，用户身份验证失败"));
			// The text stored for UNSUB_LICENSE_ERROR (465) speaks of an incorrect digital
			// signature, while the constant's own comment speaks of a license-file error. Callers
			// get the stored text.
			mCodeInfo.put(UNSUB_LICENSE_ERROR, new PurchaseCodeInfo(
					"退订失败，数字签名不正确", "退订失败，数字签名不正确"));
			mCodeInfo.put(UNSUB_NO_ABILITY, new PurchaseCodeInfo("退订失败，请求能力不存在",
					"退订失败，请求能力不存在"));
			mCodeInfo.put(UNSUB_NO_APP, new PurchaseCodeInfo("退订失败，应用不存在",
					"退订失败，应用不存在"));
			mCodeInfo.put(UNSUB_NOT_FOUND, new PurchaseCodeInfo(
					"退订失败，用户未订购该业务", "退订失败，用户未订购该业务"));
			mCodeInfo.put(UNSUB_INTERNAL_ERROR, new PurchaseCodeInfo(
					"退订失败，内部错误", "退订失败，内部错误"));

			// 版权文件的错误代码从230到233
			mCodeInfo.put(COPYRIGHT_PARSE_ERR, new PurchaseCodeInfo("版权文件解析失败",
					"版权文件解析失败"));
			mCodeInfo.put(COPYRIGHT_NOTFOUND_ERR, new PurchaseCodeInfo("版权文件不存在",
					"版权文件不存在"));
			mCodeInfo.put(COPYRIGHT_PROTOCOL_ERR, new PurchaseCodeInfo("版权文件申请失败",
					"版权文件申请失败"));
			// This is the last entry. Any code not put above, such as 407, resolves to
			// UNDEFINED_ERR in both lookups.
			mCodeInfo.put(COPYRIGHT_VALIDATE_FAIL, new PurchaseCodeInfo("版权文件校验失败",
					"版权文件校验失败"));
					

		}

}
