/*
 * Collects the outcome of one HTTP call into one object, filled by one of three methods:
 * setHttpResp or setResponse from the native HttpResp, setMeetingHttpResponse from an OkHttp
 * Response whose JSON "code" must be 200, or setOkHttpResponse2 from an OkHttp Response whose
 * status errCode must be "0000". Each filler copies the body and codes and then classifies the
 * result. Any failure goes through setHttpError, which records errorString and errorCode and logs
 * unless the uri and JSON status are listed in the ignore table. Callers then read the is...Ok
 * checks and getters, and which check is meaningful depends on which filler ran. Construction must
 * happen off the main thread.
 */
package im.xinda.youdu.sdk.model;

import android.os.NetworkOnMainThreadException;
import android.util.SparseBooleanArray;

import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.jgapi.HttpResp;
import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.LanguageUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

public class YDHttpResponse {
	/**
	 * Maps a request uri to the JSON status codes whose failures setHttpError still records but
	 * does not log.
	 */
	private static final Map<String, SparseBooleanArray> IGNORE = new HashMap<>();
	static {
		SparseBooleanArray sba = new SparseBooleanArray();
		sba.append(6001, true);
		sba.append(6002, true);
		IGNORE.put("/v3/api/jginfo/get.common.cfg", sba);

		sba = new SparseBooleanArray();
		sba.append(4, true);
		IGNORE.put("/v3/api/jgapp/chatext/get", sba);
	}
	
	private final String uri;

	public YDHttpResponse(String uri) {
		// Rejects construction on the main thread, so every instance is created on a worker thread
		// before any network work.
		if (TaskManager.isMainThread()) {
			throw new NetworkOnMainThreadException();
		}
		this.uri = uri;
	}

	private String prompt;
	private String randomSequence;
	private String requestId;
	private HttpResp resp;
	private String body;
	private int errorCode;
	private String errorMessage;
	private String errorString;
	private int jsonStatusCode;
	private String jsonStatusCode2;
	private String errorMessage2;
	private int statusCode;
	private int curlCode;
	private int connectTime;
	private JSONObject jsonResult;

	/**
	 * Copies only body and error fields and runs no classification, so errorString stays unset and
	 * isHttpCodeOK can still report true.
	 */
	public void setResponse(HttpResp resp) {
		this.resp = resp;

		body = resp.Body();
		errorCode = resp.ErrorCode();
		errorMessage = resp.ErrorMessage();
	}

	public boolean isHttpCodeOK() {
		// True only when no HttpError was recorded and jsonStatusCode is 0, its default if no
		// filler set it.
		return (errorString == null || errorString.length() == 0) && jsonStatusCode == 0;
	}

	public void setMeetingHttpResponse(Response response) throws IOException {
		// OkHttp's body().string() consumes the stream, so this method must be the only reader of
		// that response body.
		body = response.body().string();
		if (body == null) {
			body = "";
		}

		errorCode = response.code();
		errorMessage = response.message();
		statusCode = response.code();

		if (response.isSuccessful()) {
			if (body.length() > 0) {
				try {
					jsonResult = JSONObject.parseObject(body);
					jsonStatusCode = jsonResult.getIntValue("code");
				} catch (Exception e) {
					Logger.error("YDHttpResponse- " + e);
					this.setHttpError(HttpError.JsonParserError);
				}
				// status code is not success
				if (jsonStatusCode != 200) {
					setHttpError(HttpError.StatusCodeError);
					JSONObject message = jsonResult != null ? jsonResult.getJSONObject("message") : null;
					if (message != null) {
						errorMessage = message.getString("message");
					}
				}
			} else {//body is empty
				setHttpError(HttpError.BodyIsEmpty);
			}
		} else {//http code is failed
			setHttpError(HttpError.HttpRequestFail);
		}
	}

	/**
	 * Same flow as setMeetingHttpResponse, but success is read from the "0000" errCode string via
	 * parseStatusCode2 rather than an int code.
	 */
	public void setOkHttpResponse2(Response response) throws IOException {
		body = response.body().string();
		if (body == null) {
			body = "";
		}

		errorCode = response.code();
		errorMessage = response.message();
		statusCode = response.code();

		if (response.isSuccessful()) {
			if (body.length() > 0) {
				try {
					jsonResult = JSONObject.parseObject(body);
				} catch (Exception e) {
					Logger.error("YDHttpResponse- " + e);
					this.setHttpError(HttpError.JsonParserError);
				}
				// Runs even after a parse failure; jsonResult is then null, both parsers return
				// null, and StatusCodeError follows.
				jsonStatusCode2 = parseStatusCode2();
				errorMessage2 = parsedErrorMsg2();
				// status code is not success
				if (!"0000".equals(jsonStatusCode2)) {
					setHttpError(HttpError.StatusCodeError);
				}
			} else {//body is empty
				setHttpError(HttpError.BodyIsEmpty);
			}
		} else {//http code is failed
			setHttpError(HttpError.HttpRequestFail);
		}
	}

	/**
	 * Example: {"status":{"errCode":"0000"}} gives "0000"; {"errCode":"12"} with no status gives
	 * "12"; a body with neither gives null.
	 */
	public String parseStatusCode2() {
		if (jsonResult == null) {
			return null;
		}
		JSONObject tmpResult = jsonResult.getJSONObject("status");
		// 有的返回结果没有 status, 只有 errCode
		if (tmpResult == null) {
			if (jsonResult.containsKey("errCode")) {
				return jsonResult.getString("errCode");
			} else {
				return null;
			}
		} else { // 正常的, 把 json.status.errCode 的值取出来
			return tmpResult.getString("errCode");
		}
	}

	/**
	 * Unlike parseStatusCode2, a top-level errMsg is not used; without a status object the result
	 * is null.
	 */
	public String parsedErrorMsg2() {
		if (jsonResult == null) {
			return null;
		}
		JSONObject tmpResult = jsonResult.getJSONObject("status");
		// 有的返回结果没有 status, 只有 errCode; 这里只取 json.status.errMsg.
		if (tmpResult == null) {
			return null;
		} else {
			return tmpResult.getString("errMsg");
		}
	}

	public int getJsonStatusCode() {
		return jsonStatusCode;
	}

	public void setConnectTime(int time) {
		this.connectTime = time;
	}

	public void setRandomSequence(String randomSequence) {
		this.randomSequence = randomSequence;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Copies every field of the native response and classifies it in order: HTTP failure, then
	 * empty body, then bad JSON status, then unparsable JSON.
	 */
	public void setHttpResp(HttpResp resp) {
		this.resp = resp;

		body = resp.Body();
		errorCode = resp.ErrorCode();
		errorMessage = resp.ErrorMessage();
		jsonStatusCode = resp.JsonStatusCode();
		curlCode = resp.CUrlCode();
		statusCode = resp.StatusCode();

		if (resp.IsHttpOk()) {//http code and errcode is success
			if (resp.Body() != null && resp.Body().length() > 0) {
				if (!resp.IsJsonStatusCodeOk()) {
					// Set before parsing so the prompt below can still be read from a body whose
					// status is an error.
					setHttpError(HttpError.StatusCodeError);
				}
				try {
					jsonResult = JSONObject.parseObject(resp.Body());
					String prompt = jsonResult.getString("prompt");
					// A server-supplied prompt wins; only when it is absent do statuses 1014 and
					// 1044 get a fixed localized prompt.
					if (prompt != null && prompt.length() > 0) {
						this.prompt = prompt;
					} else if (jsonStatusCode == 1014 || jsonStatusCode == 1044) {
						this.prompt = LanguageUtil.getString(R.string.fs_not_support_due_to_rtx_running);
					}
				} catch (Exception e) {
					Logger.error("YDHttpResponse- " + e);
					this.setHttpError(HttpError.JsonParserError);
				}
			} else {//body is empty
				setHttpError(HttpError.BodyIsEmpty);
			}
		} else {//http code is failed
			// A 404 gets a fixed localized prompt in addition to HttpRequestFail.
			if (statusCode == 404) {
				this.prompt = LanguageUtil.getString(R.string.server_too_old_please_contact_admin_to_upgrade);
			}
			this.setHttpError(HttpError.HttpRequestFail);
		}
	}

	public String getPrompt() {
		return prompt;
	}

	/**
	 * Overwrites errorCode with the enum's code, so the HTTP or native code copied earlier is
	 * lost. Example: uri "/v3/api/jgapp/chatext/get" with jsonStatusCode 4 records the error but
	 * skips both log lines.
	 */
	public void setHttpError(final HttpError error) {
		errorString = error.getErrorString();
		errorCode = error.getErrorCode();
		SparseBooleanArray sba = IGNORE.get(uri);
		if (sba != null && sba.get(jsonStatusCode)) {
			return;
		}
		Logger.error("YDHttpResponse:" + uri + "," + errorMessage + "," + error.getErrorString() + "," + errorCode + "," + (resp == null ? body : resp.Body()));
		Logger.error("http request failed with random sequence : " + randomSequence + ", requestId:" + requestId);
	}

	public boolean isJsonRequestOk() {
		// resp is set only by setResponse and setHttpResp, so this and the next two checks are
		// always false after an OkHttp filler.
		return resp != null && resp.ErrorCode() == 0 && resp.CUrlCode() == 0 && resp.IsHttpOk() && resp.IsJsonStatusCodeOk();
	}

	public boolean isDownloadOk() {
		// Same as the upload check except that it requires a non-JSON response instead of an OK
		// JSON status.
		return resp != null && resp.ErrorCode() == 0 && resp.CUrlCode() == 0 && resp.IsHttpOk() && !resp.IsJsonResponse();
	}

	public boolean isUploadOk() {
		return resp != null && resp.ErrorCode() == 0 && resp.CUrlCode() == 0 && resp.IsHttpOk() && resp.IsJsonStatusCodeOk();
	}

	public String getBody() {
		return body;
	}
	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorString() {
		return errorString;
	}

	public int getStatusCode() {
		return statusCode;
	}


	public int getCurlCode() {
		// Prefers the live native value and falls back to the copy stored by setHttpResp.
		return resp != null ? resp.CUrlCode() : curlCode;
	}

	public String getJsonStatusCode2() {
		return jsonStatusCode2;
	}

	public boolean isJsonStatusCodeOk() {
		// Only setOkHttpResponse2 sets jsonStatusCode2, so this is false after the other fillers.
		return "0000".equals(jsonStatusCode2);
	}

	public boolean isMeetingStatusCodeOk() {
		return jsonStatusCode == 200;
	}

	public int getJsonStatus() {
		// Returns -1 when no native response was attached.
		return resp != null ? resp.JsonStatusCode() : -1;
	}

	public JSONObject getJsonResult() {
		return jsonResult;
	}

	public String getErrorMessage2() {
		return errorMessage2;
	}

	/**
	 * Request failure kinds; every code except InternalError's 0 lies in 5020000 to 5020009.
	 */
	public enum HttpError {
		//define http request error
		InternalError(0, "unkonw error"),
		UrlIsNull(5020000, "url is null"),
		StatusCodeError(5020001, "response status code is not zero"),
		JsonParserError(5020002, "parser response body error"),
		BodyIsEmpty(5020003, "response body is empty"),
		HttpRequestFail(5020004, "http request fail"),
		CallbackIsNull(5020005, "http callback is null"),
		ConnectTimeOut(5020006, "connected time out"),
		RequestIsNull(5020007,"request json is null"),
		CipherHttpIsNull(5020008,"cipher http is null"),
		RedirectHttpIsNull(5020009,"redirect http is null");


		private int errorCode;
		private String errorString;

		HttpError(int errorCode, String errorStr) {
			this.errorCode = errorCode;
			this.errorString = errorStr;
		}

		public String getErrorString() {
			return errorString;
		}

		/**
		 * Enum constants are singletons, so a setter changes that constant for every later user,
		 * including setHttpError.
		 */
		public void setErrorString(String errorString) {
			this.errorString = errorString;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

	}

}
