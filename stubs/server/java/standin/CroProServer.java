// Stand-in for the CroPro API (https://api.cropro.jp and stg-api-01.cropro.jp): checks the X-Auth-Signature of
// each form post and answers the JSON the SDK reads (succeed, error_code, message).
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CroProServer {
	/** The consumer secret the app uses when its manifest has no CroPro meta-data. */
	public static final String CONSUMER_SECRET = "not set";
	public static final String DEFAULT_CAMPAIGN = "cpn1";

	private CroProServer() {
	}

	static boolean serves(String path) {
		return path.equals("/attendance/receive") || path.equals("/config/receive")
				|| path.equals("/purchase/receive") || path.equals("/shares/create/cropro");
	}

	static StandInServers.Answer answer(RecordedRequest request) {
		if (!signed(request)) {
			return json("false", "3", "invalid signature");
		}
		if (request.path.equals("/shares/create/cropro")) {
			String cpn = request.form().get("cpn");
			if (!DEFAULT_CAMPAIGN.equals(cpn)) {
				return json("false", "7", "unknown campaign");
			}
		}
		return json("true", "0", "ok");
	}

	/** Base64(HMAC-SHA256(secret, body)) compared as bytes, so line breaks in the header do not matter. */
	static boolean signed(RecordedRequest request) {
		String signature = request.header("X-Auth-Signature");
		if (signature == null) {
			return false;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(CONSUMER_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] expected = mac.doFinal(request.body);
			byte[] given = Base64.getMimeDecoder().decode(signature.trim());
			return Arrays.equals(expected, given);
		} catch (Exception e) {
			return false;
		}
	}

	private static StandInServers.Answer json(String succeed, String errorCode, String message) {
		return StandInServers.Answer.text(200, "application/json; charset=UTF-8",
				"{\"succeed\":\"" + succeed + "\",\"error_code\":\"" + errorCode + "\",\"message\":\"" + message + "\"}");
	}
}
