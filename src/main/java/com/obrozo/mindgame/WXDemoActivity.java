/*
 * Bridges a Unity game to the WeChat SDK through an activity started with the intent extras "type"
 * and "callback". onCreate registers the app ID and then, by type, sends a login auth request,
 * shares the base64 image held in UnityThinkGear2User.bitmapData to the timeline, or shares the
 * "url" extra as text to a chat. WeChat's answer is read later, in onResume, from the static
 * fields resp, getCode and WXEntryActivity.getErrCode. For a login, a worker thread trades the
 * code for an access token and then for user info, which goes to Unity's
 * GameCenter(Clone).GetWxInfo. For a share, the error code goes to PanelShare.ShareCallBack.
 */
package com.obrozo.mindgame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.obrozo.mindgame.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its state lives mostly in static fields, so any new instance and the worker thread see the same
 * values.
 */
public class WXDemoActivity extends Activity {

	private static final int LOGIN_WHAT_INIT = 1;

	// 微信相关参数
	public static final String WX_APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Is put into the token request by getCodeRequest, URL-encoded like the other values.
	 */
	private static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
	/**
	 * Is written by onResume on the main thread and read by WXGetAccessToken on the worker thread
	 * that onResume then starts.
	 */
	private static String get_access_token_url = "";

	// 通过code换取网页授权access_token的接口
	public static String GetCodeRequest = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code";
	// 通过access_token和openid拉取用户信息的接口
	public static String GetUserInfo = "https://api.weixin.qq.com/sns/userinfo?access_token=ACCESS_TOKEN&openid=OPENID";
	/**
	 * Is reassigned in onCreate and again in WXLogin, so the latest instance is the one used for
	 * sendReq.
	 */
	public static IWXAPI WXapi;

	/**
	 * onResume takes this code and sets it to "" at once, so the same code is not exchanged a
	 * second time.
	 */
	public static String getCode;// 微信返回的 code
	/**
	 * Is only read here: a non-null value with errCode 0 and getType() 1 is what starts the token
	 * exchange.
	 */
	public static BaseResp resp;// 微信返回消息
	/**
	 * Is rebuilt on every onCreate.
	 */
	public static Handler handler;

	/**
	 * Is replaced by the "callback" extra in onCreate; only the exact value "callback" makes
	 * onResume report a share result to Unity.
	 */
	public String callback = "  ";

	// 缩略图最大字节数
	public static final int IMAGE_SIZE = 32768;
	// 生成图标的大小
	protected static int THUMB_Width = 150;
	protected static int THUMB_Height = 150;

	private String weixinCode;

	/**
	 * Picks the branch onResume takes: true after a login request, false after a timeline share.
	 */
	public static boolean isLogin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On any message it calls onResume directly, so resp and getCode are checked again without
		// a lifecycle change.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.e("weixing", "handler");
				onResume();
			};
		};

		String type = this.getIntent().getStringExtra("type");
		callback = this.getIntent().getStringExtra("callback");

		// Is read before the type is known; only the WXSceneTimeline branch uses it.
		String imageBase64 = UnityThinkGear2User.bitmapData;

		Log.e("weixing", "              type " + type);
		Log.e("weixing", "      onCreate        callback  : " + callback);
		// 注册微信
		WXapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);// 创建微信api实例
		Log.e("weixing", "                  注册微信ID ");
		// Registration must come before any sendReq on this instance.
		WXapi.registerApp(WX_APP_ID);// appID注册到微信

		if (!WXapi.isWXAppInstalled()) {
			Toast.makeText(this, "请安装微信", Toast.LENGTH_SHORT).show();
			Log.e("weixing", "请安装微信");
		} else {
			Log.e("weixing", "微信已存在");

			// The three checks are separate ifs, but a type string can match only one of them.
			if (type.equals("login")) {
				Log.e("weixing", "               login   onCreate ");

				isLogin = true;
				WXLogin();
			}

			if (type.equals("WXSceneTimeline")) {
				isLogin = false;
				Log.e("weixing", "               WXSceneTimeline   onCreate ");

				shareLocalPic2Cir(imageBase64);
			}

			if (type.equals("WXSceneSession")) {
				Log.e("weixing", "               WXSceneSession   onCreate ");
				// The text to share comes from the "url" extra, not from the image data.
				shareText2Session(getIntent().getStringExtra("url"));

			}

		}
	}

	/**
	 * Reads the static flag, so every instance returns the same value.
	 */
	public boolean GetIsLogin() {

		return isLogin;
	}

	public void SetIsLogin(boolean state) {

		isLogin = state;
	}

	/**
	 * Only sends the auth request. The reply comes back later through resp and getCode and is
	 * handled in onResume, not here.
	 */
	private void WXLogin() {

		Log.e("weixing", "                  检测微信安装 ");

		WXapi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);// 创建微信api实例

		if (!WXapi.isWXAppInstalled()) {
			Toast.makeText(this, "请安装微信", Toast.LENGTH_SHORT).show();
			Log.e("weixing", "请安装微信");
		} else {
			Log.e("weixing", "微信已存在");

			WXapi.registerApp(WX_APP_ID);// appID注册到微信

			SendAuth.Req req = new SendAuth.Req();
			// The snsapi_userinfo scope is what lets the token fetched later be used for the
			// userinfo call in WXGetUserInfo.
			req.scope = "snsapi_userinfo";
			req.state = "wechat_sdk_demo";
			WXapi.sendReq(req);
		}
	}

	// 检测文件是否存在
	private boolean FileExistsCheck(String FILE_PATH) {
		Log.e("weixing", "FileExistsCheck当前图片路径" + FILE_PATH);

		File file = new File(FILE_PATH);
		if (!file.exists()) {
			Log.e("weixing", "图片文件不存在");
			Toast.makeText(this, "图片不存在", Toast.LENGTH_LONG).show();

			return false;
		} else {
			Log.e("weixing", "图片文件存在");

			return true;
		}
	}

	// 生成微信朋友圈消息
	private void shareLocalPic2Cir(String imageBase64) {
		// Turns the base64 text from Unity into the encoded image bytes, which are decoded just
		// below.
		byte[] bitmapdata = Base64.decode(imageBase64, Base64.DEFAULT);

		Log.e("weixing", "shareLocalPic2Cir  bitmapdata.length: "
				+ bitmapdata.length);

		Bitmap bmp = BitmapFactory.decodeByteArray(bitmapdata, 0,
				bitmapdata.length);

		// The full image is the share payload; the thumbnail is set separately from the compressed
		// copy.
		WXImageObject imageObject = new WXImageObject(bmp);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imageObject;

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Re-encodes at quality 100 so compressBitmap gets JPEG bytes to measure against
		// IMAGE_SIZE.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		// Runs after compress, since compress needs the bitmap's pixels.
		bmp.recycle();

		// 压缩后大小
		byte[] result = compressBitmap(output.toByteArray(), IMAGE_SIZE);

		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Holds the compressed thumbnail bytes, which are empty if no quality brought the JPEG
		// under IMAGE_SIZE.
		msg.thumbData = result;

		Log.e("weixing", "给微信发送msg.thumbData");

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneTimeline;
		WXapi.sendReq(req);
	}

	/**
	 * 把图片压缩到 maxLength 字节以下，用作微信缩略图
	 * 
	 * @param srcByte
	 *            原始图片数据
	 * @param maxLength
	 *            最大的字节大小 byte
	 * @return 压缩后的数据，压缩不到 maxLength 以下时为空数组
	 */
	private byte[] compressBitmap(byte[] srcByte, int maxLength) {

		// Input already under the limit is returned as is: 20000 bytes against 32768 needs no
		// pass.
		if (srcByte == null || srcByte.length < maxLength) {
			return srcByte;
		}
		boolean finish = false;
		int time = 1;
		// Quality is 100 * 0.8^time, cut to an int: passes 1 to 10 give 80, 64, 51, 40, 32, 26,
		// 20, 16, 13 and 10.
		double pow = 0.8;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		Bitmap tmpBitmap = BitmapFactory.decodeByteArray(srcByte, 0,
				srcByte.length);
		while (!finish) {

			// If pass 10 is still too big, the stream has just been reset and time is now 11, so
			// the loop ends with an empty stream.
			if (time > 10) {
				break;
			}
			double numerator = Math.pow(pow, time);
			int quality = (int) (100 * numerator);
			Log.d("UMWXHandler", "quality = " + quality);
			tmpBitmap.compress(Bitmap.CompressFormat.JPEG, quality,
					byteArrayOutputStream);
			Log.d("UMWXHandler",
					"WeiXin Thumb Size = " + byteArrayOutputStream.toByteArray().length
							/ (1024) + " KB");
			if (byteArrayOutputStream != null
					&& byteArrayOutputStream.size() < maxLength) {
				finish = true;
			} else {
				// Without this reset, each pass's JPEG would be added to the last one and the size
				// would only grow.
				byteArrayOutputStream.reset();
				time += 1;
			}
		}
		byte[] retBytes = null;
		if (byteArrayOutputStream != null) {
			retBytes = byteArrayOutputStream.toByteArray();
			if (!tmpBitmap.isRecycled()) {
				tmpBitmap.recycle();
			}
		}

		// 需要适当的缩小原始图片大小，否则上传微信失败
		if (retBytes != null && retBytes.length <= 0) {
			Log.e("UMWXHandler",
					"### 您的原始图片太大,导致缩略图压缩过后还大于32KB,请将分享到微信的图片进行适当缩小.");
		}
		return retBytes;
	}

	/**
	 * Sends the given text both as the message body and as the description, to a single chat.
	 */
	private void shareText2Session(String text) {
		Log.e("weixing", "shareText2Session:  ");

		WXTextObject textObj = new WXTextObject();
		textObj.text = text;

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;
		msg.title = "分享文字标题";
		msg.description = text;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("text");
		req.message = msg;
		req.scene = SendMessageToWX.Req.WXSceneSession;

		// SendMessageToWX.Req.WXSceneSession是分享到好友会话

		// SendMessageToWX.Req.WXSceneTimeline是分享到朋友圈

		// SendMessageToWX.Req.WXSceneFavorite是分享到微信收藏

		WXapi.sendReq(req);

		Log.e("weixing", "shareText2Session:  over");
	}

	/**
	 * Builds a tag for the request from the type prefix and the current milliseconds, e.g. "text"
	 * followed by the time; with a null type the tag is the time alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	@Override
	protected void onStart() {
		Log.e("weixing", "                                      onstart ");
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.e("weixing", "                                      确定登录 ");

		// Runs on every resume, including the one the handler forces, so the checks below must
		// hold up when repeated.
		if (resp != null) {
			Log.e("weixing", " onResume 微信返回码resp.errCode：  " + resp.errCode);
		}

		if (isLogin) {
			// A missing or failed response in login mode ends the activity in the else branch.
			if (resp != null && resp.errCode == 0) {

				Log.e("weixing", "     onResume   resp不为空");

				if (resp.getType() == 1) {

					// Compares by reference to the "" literal that is assigned below, so it
					// catches a code that has already been used.
					if (getCode == "") {
						Log.e("weixing", "    getCode为空");
						return;
					}

					weixinCode = getCode;
					getCode = "";
					get_access_token_url = getCodeRequest(weixinCode);
					Log.e("weixing", "    getCode不为空");

					// Network calls cannot run on the main thread, so the HTTP exchange runs on a
					// new thread.
					Thread thread = new Thread(downloadRun);
					thread.start();
				}

				// Resets the share result so a later share does not read this stale value.
				WXEntryActivity.getErrCode = -1;
			} else {
				Log.e("weixing", "     onResume   微信resp为空");

				finish();
			}
		} else {

			Log.e("weixing", " onResume    callback: " + callback);

			if ("callback".equals(callback)) {
				Log.e("weixing", "WXEntryActivity返回Code：  "
						+ WXEntryActivity.getErrCode);
				// Sends the error code as its decimal string, or -1 if nothing has set it since
				// the last reset.
				UnityPlayer
						.UnitySendMessage("PanelShare", "ShareCallBack",
								""
										+ WXEntryActivity.getErrCode);
			}
			WXEntryActivity.getErrCode = -1;
			// In share mode the activity always closes after one resume, whether or not it
			// reported.
			finish();
		}
	}

	/**
	 * Is a field, so every thread started in onResume runs the same Runnable on this instance.
	 */
	public Runnable downloadRun = new Runnable() {

		@Override
		public void run() {

			Log.e("weixing", "   run");
			WXGetAccessToken();
		}
	};

	// 获取到 code
	// 通过code获取 Access_token
	public static String getCodeRequest(String code) {
		// Fills the APPID, SECRET and CODE placeholders in turn, each value URL-encoded as UTF-8.
		String result = GetCodeRequest.replace("APPID",
				urlEncodeUTF8(WX_APP_ID));
		result = result.replace("SECRET",
				urlEncodeUTF8(WX_APP_SECRET));
		result = result.replace("CODE", urlEncodeUTF8(code));

		Log.e("weixing", "code                         " + code);

		return result;
	}

	// 拼接拉取用户信息的请求地址
	public static String getUserInfo(String access_token, String openid) {
		// Fills ACCESS_TOKEN and OPENID with the pair returned by the token call.
		String result = GetUserInfo.replace("ACCESS_TOKEN",
				urlEncodeUTF8(access_token));
		result = result.replace("OPENID", urlEncodeUTF8(openid));
		return result;
	}

	// 按 UTF-8 进行 URL 编码，失败时返回原字符串
	public static String urlEncodeUTF8(String str) {
		// If encoding throws, the input comes back unchanged.
		String result = str;
		try {
			result = URLEncoder.encode(str, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Runs on the worker thread. It POSTs the prepared URL, reads access_token and openid from the
	 * JSON reply, and then goes on to WXGetUserInfo.
	 */
	private void WXGetAccessToken() {

		Log.e("weixing", "获取token开始 ");

		String access_token = "";
		String openid = "";

		HttpClient get_access_token_httpClient = new DefaultHttpClient();
		DefaultHttpClient get_access_token_httpClient2 = new DefaultHttpClient();

		try {
			Log.e("weixing", "获取token  网页打开");
			HttpPost postMethod = new HttpPost(get_access_token_url);
			HttpResponse response = get_access_token_httpClient.execute(postMethod); // 执行POST方法

			// Only an HTTP 200 reply is parsed; any other status leaves access_token empty.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 判断是否请求成功
				Log.e("weixing", "SC_OK ");
				InputStream is = response.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = null;
				StringBuffer sb = new StringBuffer();
				// readLine drops line breaks, which leaves the JSON text still parseable.
				while ((str = br.readLine()) != null) {
					sb.append(str);
				}
				is.close();
				String json = sb.toString();
				Log.e("weixing", "获取token json                  ");
				JSONObject json1 = new JSONObject(json);
				// get throws JSONException when the key is missing, for example in an error reply,
				// and the catch below then leaves the token empty.
				access_token = (String) json1.get("access_token");
				openid = (String) json1.get("openid");

				Log.e("weixing", "access_token                         ");
				Log.e("weixing", "openid                                "
						+ openid);

			} else {
				Log.e("weixing", "SC_NOTOK ");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("weixing", " UnsupportedEncodingException ");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e("weixing", " ClientProtocolException ");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("weixing", " IOException ");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("weixing", " JSONException ");
		}
		get_access_token_httpClient.getConnectionManager().shutdown();
		Log.e("weixing", "WXGetAccessToken catchOver ");
		Log.e("weixing", "access_token                          ");
		Log.e("weixing", "openid                                 " + openid);
		// An empty token, whether from a bad status, an exception or a missing key, closes the
		// activity before the userinfo call.
		if (access_token.equals("")) {
			this.finish();
			return;
		}

		String get_user_info_url = getUserInfo(access_token, openid);
		WXGetUserInfo(get_user_info_url);
	}

	// 正式获取用户信息
	private void WXGetUserInfo(String get_user_info_url) {
		Log.e("weixing", "获取用户信息");
		HttpClient get_user_info_httpClient = new DefaultHttpClient();
		Log.e("weixing", "获取用户信息 访问网页");
		try {
			HttpGet getMethod = new HttpGet(get_user_info_url);

			// A plain GET with the token and openid in the query string.
			HttpResponse response = get_user_info_httpClient.execute(getMethod); // 执行GET方法

			Log.e("weixing", "执行GET方法 ");
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) { // 判断是否请求成功
				Log.e("weixing", "HttpStatus.SC_OK ");

				InputStream is = response.getEntity().getContent();

				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String str = null;
				StringBuffer sb = new StringBuffer();
				Log.e("weixing", "StringBuffer ");
				while ((str = br.readLine()) != null) {
					sb.append(str);
				}
				Log.e("weixing", " is.close() ");
				is.close();
				String json = sb.toString();
				Log.e("weixing", json);
				JSONObject json1 = new JSONObject(json);

				// optString returns "" when unionid is missing; the other fields use get and throw
				// if absent.
				String unionid = json1.optString("unionid");
				String openid = (String) json1.get("openid");
				String nickname = (String) json1.get("nickname");
				String headimgurl = (String) json1.get("headimgurl");
				// toString turns sex into a string whatever JSON type it has.
				String sex = json1.get("sex").toString();

				Log.e("weixing", " unionid                                  "
						+ unionid);
				Log.e("weixing", " openid                                  "
						+ openid);
				Log.e("weixing", " nickname                                "
						+ nickname);
				Log.e("weixing", " headimgurl                               "
						+ headimgurl);
				Log.e("weixing", " sex                               " + sex);
				// Comma-joined in the fixed order unionid, headimgurl, sex, nickname, which the
				// Unity receiver must split the same way.
				String info = unionid + "," + headimgurl + "," + sex + ","
						+ nickname;

				Log.e("weixing", " sex                               " + info);

				Log.e("weixing", " SendUnityStart ");
				// send to C#
				UnityPlayer.UnitySendMessage("GameCenter(Clone)", "GetWxInfo",
						info);
				Log.e("weixing", " SendUnityEnd ");
				this.finish();

			} else {
				Log.e("weixing", " HttpStatus.SC_NotOK ");
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("weixing", " UnsupportedEncodingException ");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.e("weixing", " ClientProtocolException ");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("weixing", " IOException ");
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e("weixing", " JSONException ");
		}

		// Shutdown runs on every path, success or caught exception, and is followed by finish.
		get_user_info_httpClient.getConnectionManager().shutdown();
		Log.e("weixing", " WXGetUserInfo  catchOver ");
		this.finish();
	}
}
