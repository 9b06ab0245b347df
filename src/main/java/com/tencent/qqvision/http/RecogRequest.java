/*
 * Builds one recognition request, either for image data or for a barcode string, sends it through
 * an AndroidHttpClient and parses the JSON reply into result objects. The constructor fixes the
 * timestamp and signature, so each instance stands for one request. executeRequest picks the path
 * by whether barcodeString is null. It builds the parameter string, encrypts it with SimpleCrypto
 * (with the image bytes appended on the image path), posts it and passes the body to the matching
 * parser. Failures come back both as executeRequest's return value and as the finer errorCode, and
 * parsed results are read afterwards through the getters.
 */
package com.tencent.qqvision.http;

import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.util.Base64;
import android.util.Log;

import com.tencent.qqvision.util.SimpleCrypto;
import com.tencent.qqvision.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecogRequest {

	private JSONObject root; // Json解析根节点
	private List<NameValuePair> kv = null; // NameValuePair列表（Http请求参数）
	private int errorCode = 0; // Http请求错误码
	private String v = "1.0"; // 请求参数之一
	private String source = "image_r_android"; // 签名的参数之一，这个是固定值，客户端不需改变。
	private String time; // 时间戳
	/**
	 * Raw reply text, kept by decodeHttpJSON once the reply parses as JSON.
	 */
	private String recog_result_json = null;
	private byte[] grayJpgData = null; // 上传后台的图片数据

	private String veri_str;
	private String barcodeString = null;
	private String mProxy = null;
	/**
	 * Filled by decodeHttpJSON with one entry for each result_N object in the reply; entries are
	 * only appended, never cleared.
	 */
	private ArrayList<RecogResult> recogResults = new ArrayList<RecogResult>();//图像识别结果集
	/**
	 * Filled by parseBarcodeHttpEntity when the barcode reply describes a book, movie or music
	 * item, or carries a url.
	 */
	private RecogObject barcodeRecogObject = new RecogObject();//二维码类
	private int mProxyPort;

	public RecogRequest(byte[] picdata, String barcodeString, String proxy, String proxy_port) {
		grayJpgData = picdata;//上传的图片数据
		this.barcodeString = barcodeString;//二维码数据
		// time and veri_str are set once here, so every request built by this instance sends the
		// same timestamp and signature.
		time = Long.toString(System.currentTimeMillis());
		// The signature is Utils.MD5 over source, a fixed string and the timestamp, the same time
		// value that is sent as a parameter.
		veri_str = Utils.MD5(source + "SALT_PLACEHOLDER" + time);

		mProxy = proxy;
		// proxy_port is parsed even when proxy is null, so it must be a decimal number string or
		// this throws NumberFormatException.
		mProxyPort = Integer.parseInt(proxy_port);

		kv = new ArrayList<NameValuePair>();
	}
	
	private byte[] getDecodedImageData(String picData){
		// Returns null for a null input; any other string is decoded as standard Base64.
		if (null == picData) {
			return null;
		}
		return Base64.decode(picData, Base64.DEFAULT);
	}

	/**
	 * 初始化NameVlaue链表，这些参数都是固定的
	 */
	private void initNameValuePairs() {
		// Cleared first so that repeated calls do not stack duplicate parameters.
		kv.clear();
		kv.add(new BasicNameValuePair("v", v));
		kv.add(new BasicNameValuePair("source", source));
		kv.add(new BasicNameValuePair("time", time));
		kv.add(new BasicNameValuePair("veri_str", veri_str));
		// The image path sends pic_info as the image length followed by a NUL character, e.g.
		// "1024\0" for 1024 bytes; the barcode path sends the barcode text instead.
		if(barcodeString == null){
			kv.add(new BasicNameValuePair("pic_info", grayJpgData.length + "\0"));
		}
		else
			kv.add(new BasicNameValuePair("barcode", barcodeString));
	}

	private HttpUriRequest createHttpRequest(List<NameValuePair> kv) {
		// Rebuilds the kv field before formatting it; the list passed in is that same field.
		initNameValuePairs();
		byte[] nameValueData = format(kv);
		if (null == nameValueData) { 
			return null;
		}
		HttpPost httpRequest = null;
		httpRequest = new HttpPost("http://recog.example/search");
		httpRequest.addHeader("Cache-Control", "no-cache");
		httpRequest.addHeader("Content-Type", "application/x-www-form-urlencoded");
		
		int connectionTimeout = 7000; //毫秒
		int timeout = 25000; //毫秒
		HttpParams params = httpRequest.getParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		httpRequest.setParams(params);
		
		// The body is the parameter bytes followed directly by the raw image bytes.
		ByteArrayBuffer buffer = new ByteArrayBuffer(
				nameValueData.length + grayJpgData.length);
		buffer.append(nameValueData, 0, nameValueData.length);
		buffer.append(grayJpgData, 0, grayJpgData.length);
		byte[] data = buffer.toByteArray();
		
		// Copies the data into a buffer 16 bytes longer, whose extra bytes stay zero and are
		// encrypted with it; e.g. 100 bytes of data become 116 bytes passed to encrypt.
		ByteBuffer paddedData = ByteBuffer.allocate(data.length + 16);
		paddedData.put(data);
		byte[] key = null;
		byte[] result = null;
		try {
			key = "KEY_PLACEHOLDER_".getBytes("UTF-8");
			result = SimpleCrypto.encrypt(key, paddedData.array());
		}catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// An exception while setting the entity sets errorCode 2 and returns null, which
		// executeRequest reports as -1.
		try {
			httpRequest.setEntity(new ByteArrayEntity(result));
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = 2;
			return null;
		}
		return httpRequest;
	}
	
	/**
	 * Same construction as createHttpRequest, but for the barcode endpoint: only the parameter
	 * string, which carries the barcode, is padded and encrypted, with a 3 s connect timeout and a
	 * 30 s read timeout.
	 */
	private HttpUriRequest createBarcodeHttpRequest(){
		initNameValuePairs();
		byte[] nameValueData = format(kv);
		if (null == nameValueData) {
			return null;
		}
		HttpPost httpRequest = null;
		httpRequest = new HttpPost("http://recog.example/barcode");
		httpRequest.addHeader("Cache-Control", "no-cache");
		httpRequest.addHeader("Content-Type", "text/plain");
		
		int connectionTimeout = 3000; //毫秒
		int timeout = 30000; //毫秒
		HttpParams params = httpRequest.getParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		httpRequest.setParams(params);
		
		ByteBuffer data = ByteBuffer.allocate(nameValueData.length + 16);
		data.put(nameValueData);
		byte[] key = null;
		byte[] result = null;
		try {
			key = "KEY_PLACEHOLDER_".getBytes("UTF-8");
			result = SimpleCrypto.encrypt(key, data.array());
		}catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			httpRequest.setEntity(new ByteArrayEntity(result));
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = 2;
			return null;
		}
		return httpRequest;
	}

	private HttpEntity sendHttpRequest(HttpUriRequest httpRequest,
			AndroidHttpClient httpClient) {
		HttpResponse httpResponse = null;
		HttpEntity httpEntity = null;
		try {
			// The proxy is stored in the client's own parameters, so it stays in effect for later
			// requests made through the same client.
			if(mProxy != null) {
				HttpHost proxy = new HttpHost(mProxy, mProxyPort);
				
				Log.d("mProxy", "mProxy :　" + mProxy);
				Log.d("mProxyPort", "mProxyPort :　" + mProxyPort);
				httpClient.getParams().setParameter(
				ConnRoutePNames.DEFAULT_PROXY, proxy);
			}
			
			httpResponse = httpClient.execute(httpRequest);
			// Expired pooled connections are closed after every execute, whatever the status code.
			ClientConnectionManager mgr = httpClient.getConnectionManager();
            mgr.closeExpiredConnections();
            
			// On a status other than 200, errorCode is set to -1 and the body is consumed so the
			// connection can be released before returning null.
			if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				errorCode = -1;
				if (httpResponse.getEntity() != null) {
					httpResponse.getEntity().consumeContent();
				}
				return null;
			}
			httpEntity = httpResponse.getEntity();
		} 
		catch (ConnectTimeoutException cte) {
			cte.printStackTrace();
			errorCode = -2;
			return null;
		} 
		catch (SocketTimeoutException ste) {
			ste.printStackTrace();
			errorCode = -3;
			return null;
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
			errorCode = -4;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			errorCode = -5;
			return null;
		} 
		return httpEntity;
	}

	/**
	 * 解析Json字符串
	 * 
	 * @param httpEntity
	 *            httpEntity
	 * @return 无错误则返回0
	 */
	private int parseHttpEntity(HttpEntity httpEntity) {
		String jsonString = null;
		try {
			jsonString = EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A body that cannot be read gives 1, the same result as a reply that is not valid JSON.
		if (null == jsonString) {
			return 1;
		}
		return decodeHttpJSON(jsonString);
	}

	public int decodeHttpJSON(String json) {
		int ret = 0;
		try {
			root = new JSONObject(json);
			Log.d("recog_json", "ResultJSON: " + json);
			recog_result_json = json;
			// Text that is not JSON, or a missing or non-integer ret, makes ret 1, and the result
			// loop is skipped.
			ret = root.getInt("ret");// 读取服务器识别图片返回值
		} catch (JSONException e1) {
			e1.printStackTrace();
			ret = 1;
		}
			if(ret == 0){
				JSONObject resultJson; // Json resultJson
				int resultRet; // ret
				RecogResult recogResult;
				int result_max_size = 10;
				
				// Looks only at result_1 through result_9, since i stops before 10; absent keys
				// are skipped, so gaps in the numbering are fine.
				for(int i=1; i<result_max_size; i++){
					try {
						if(root.has("result_" + i)){
							resultJson = root.getJSONObject("result_" + i);
							resultRet = resultJson.getInt("ret");
							// A result_N whose own ret is non-zero is still added, but without
							// setRet or any entries.
							recogResult = new RecogResult();
							if (resultRet == 0) {
								// 读取服务器返回json包中的一个Object
								recogResult.setRet(resultRet);
								// 读取服务器返回json包中的多个Object
								JSONArray resultArray = resultJson.getJSONArray("results");
								// 遍历所有json中的results对Recog链表赋值
								for (int j = 0; j < resultArray.length(); j++) {
									Log.e("tag", "result_" + i);
									JSONObject rec = resultArray.getJSONObject(j);
									RecogObject recog = new RecogObject();
									recog.setType(rec.getString("type"));
									recog.setPosition(rec.getString("position"));
									recog.setName(rec.getString("name"));
									// snapshot is Base64-decoded (once for the bytes and once more
									// for the length) and turned into a Bitmap; a missing snapshot
									// throws JSONException.
									recog.setSnapshot(BitmapFactory.decodeByteArray(getDecodedImageData(rec.getString("snapshot")), 0, 
											getDecodedImageData(rec.getString("snapshot")).length));
									JSONArray detailArray = rec.getJSONArray("detail");
									// For 2dcode entries each detail is Base64 text, decoded to
									// bytes and then to a String in the platform charset; other
									// types keep the detail text as given.
									if (rec.getString("type").equals("2dcode")) {
										for (int k = 0; k < detailArray.length(); k++) {
											byte[] decodedDetail = getDecodedImageData(detailArray.getString(k));
											recog.addDetail(new String(decodedDetail));
										}
									} else {
										for (int k = 0; k < detailArray.length(); k++) {
											recog.addDetail(detailArray.getString(k));
										}
									}
									if (rec.has("operations")) {
										JSONArray operations = rec.getJSONArray("operations");
										for (int k = 0; k < operations.length(); k++) {
											HashMap<String, String> hashMap = new HashMap<String, String>();
											JSONObject opr = operations.getJSONObject(k);
											// Empty operation objects are skipped. op_type,
											// op_func, op_name and op_info are required, while
											// op_site is optional.
											if (opr.length() != 0) {
												Log.e("opr", "opr: " + opr.toString() + opr.length());
												hashMap.put("op_type", opr.getString("op_type"));
												hashMap.put("op_func", opr.getString("op_func"));
												hashMap.put("op_name", opr.getString("op_name"));
												hashMap.put("op_info", opr.getString("op_info"));
												if (opr.has("op_site")) {
													hashMap.put("op_site", opr.getString("op_site"));
												}
												recog.addOperation(hashMap);
											}
										}
									}
									Log.e("tag", "result_" + i);
									recogResult.addResult(recog);
								}
							}
							if(recogResult != null){
								recogResults.add(recogResult);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Log.e("error", "出错信息~~~~~");
					}
				}
			}
		// Returns the top-level ret, so errors inside single results do not change it.
		return ret;
	}

	private int parseBarcodeHttpEntity(HttpEntity httpEntity) {// 读取服务器返回json包
		String bresult = null;
		try {
			bresult = EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bresult == null) {
			return 1;
		}
		try {
			root = new JSONObject(bresult);
			Log.d("recog_json", "ResultJSON: " + root.toString());
			int ret = -1;
			try {
				ret = root.getInt("ret");
			} catch (JSONException e1) {
				return 1;
			}

			if (ret == 0) {
				try {
					JSONObject result = root.getJSONObject("result");
					// Only book, movie and music types fill barcodeRecogObject; a JSON error after
					// this point is logged, and 0 is still returned with whatever fields were
					// already set.
					if (result != null
							&& (result.getString("type").equals("book")
									|| result.getString("type").equals("movie") || result
									.getString("type").equals("music"))) {
						barcodeRecogObject.setName(result.getString("name"));
						barcodeRecogObject.setSnapshot(BitmapFactory
								.decodeByteArray(getDecodedImageData(result
										.getString("snapshot")), 0,
										getDecodedImageData(result
												.getString("snapshot")).length));
						JSONArray detailArray = result.getJSONArray("detail");
						Log.d("opr", "opr: " + detailArray.toString());

						for (int k = 0; k < detailArray.length(); k++) {
							String detail = detailArray.getString(k);
							barcodeRecogObject.addDetail(detail);
						}

						JSONArray operations = result
								.getJSONArray("operations");
						for (int j = 0; j < operations.length(); j++) {
							HashMap<String, String> hashMap = new HashMap<String, String>();
							JSONObject opr = operations.getJSONObject(j);
							if (opr.length() != 0) {
								Log.d("opr", "opr: " + opr.toString()
										+ opr.length());
								hashMap.put("op_type",
										opr.getString("op_type"));
								hashMap.put("op_func", opr.getString("op_func"));
								hashMap.put("op_name", opr.getString("op_name"));
								hashMap.put("op_info", opr.getString("op_info"));
								if (opr.has("op_site")) {
									hashMap.put("op_site",
											opr.getString("op_site"));
								}
								barcodeRecogObject.addOperation(hashMap);
							}
						}

					} else {
						return 1;// 不是（音乐|图书|视频）条码
					}
				} catch (JSONException e) {
					Log.e("Error", "Json Error! " + "ret == 0");
				}

				return 0;
			} else {
				{
					// On a non-zero ret, a url turns the reply into result 2; url_code is read
					// after url, so if it is missing url is still kept.
					if (root.has("url")) {
						try {
							barcodeRecogObject.setUrl(root.getString("url"));
							barcodeRecogObject.setUrlCode(root.getString("url_code"));
						} catch (JSONException e) {
							Log.e("Error", "Json Error! " + "ret == -1");
						}
						return 2;// 非图书URL
					} else {
						return 1;// 不是（音乐|图书|视频）条码
					}
				}
			}
		} catch (JSONException e) {
			return 1;// 不是（音乐|图书|视频）条码
		}
	}

	/**
	 * @return 返回Json数据，未作解析
	 */
	public String getRecog_result_json() {
		return recog_result_json;
	}

	/**
	 * Joins the pairs as name=value with &, turning null values into empty strings, with no
	 * percent-encoding; e.g. [v=1.0, time=123] gives "v=1.0&time=123", encoded in the platform
	 * default charset.
	 */
	private byte[] format(final List<? extends NameValuePair> parameters) {
		final StringBuilder result = new StringBuilder();
		for (final NameValuePair parameter : parameters) {
			final String name = parameter.getName();
			final String rawValue = parameter.getValue();
			final String value = rawValue != null ? rawValue : "";

			if (result.length() > 0)
				result.append("&");
			result.append(name);

			result.append("=");
			result.append(value);
		}
		// An empty parameter list sets errorCode 1, and the null return makes executeRequest
		// report -1.
		if (result.length() == 0) {
			errorCode = 1;
			return null;
		}
		return result.toString().getBytes();
	}

	/**
	 * @param httpClient
	 *            执行Http请求 AndroidHttpClient实例
	 * @return 0 成功，1 解析失败或无结果，2 非图书URL（仅条码），-1 创建Http请求失败，-2
	 *         请求失败（详见getErrorCode）
	 * 
	 */
	public int executeRequest(AndroidHttpClient httpClient) {
		HttpUriRequest httpRequest = null;
		HttpEntity httpEntity = null;

		// On the image path the parser result is folded into 0 or 1; on the barcode path the
		// parser's 0, 1 or 2 is returned as it is.
		if (barcodeString == null) {
			httpRequest = createHttpRequest(kv);
			if (null == httpRequest) {
				return -1;
			}
			httpEntity = sendHttpRequest(httpRequest, httpClient);
			if (null == httpEntity) {
				return -2;
			} else {
				if (0 == parseHttpEntity(httpEntity)) {
					return 0;
				} else {
					return 1;
				}
			}
		} else {
			httpRequest = createBarcodeHttpRequest();
			if (null == httpRequest) {
				return -1;
			}
			httpEntity = sendHttpRequest(httpRequest, httpClient);
			if (null == httpEntity) {
				return -2;
			} else {// result是通过二维码判断返回的结果标记 0
					// 是找到了，1是没有找到，2是非图书URL(二维码特制)
				return parseBarcodeHttpEntity(httpEntity);
			}
		}
	}

	/**
	 * @return 错误码说明 1 请求参数为空 2 创建Http请求失败 -1 服务器未返回正确的状态码 -2 Socket连接超时
	 *         -3 等待数据超时 -4 ClientProtocolException -5 未知错误
	 */
	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Returns the live list, so results from every parse made by this instance add up in it.
	 */
	public ArrayList<RecogResult> getRecogResult() {
		return recogResults;
	}

	public RecogObject getBarcodeRecogObject(){
		return barcodeRecogObject;
	}
}
