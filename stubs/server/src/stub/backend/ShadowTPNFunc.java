package stub.backend;

import com.android.tpnbase.TPNFunc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the native push library libTPN behind com.android.tpnbase.TPNFunc, under
 * Robolectric (registered in src/test/resources/robolectric.properties): the natives the app
 * calls. The push channel is plain HTTP to the stand-in server at the TPN host the
 * app passes to TpnInit, keyed by the device token: /tpn/hello, /tpn/count, /tpn/pull. AES is
 * done in Java in AESFileUtils' format (AES-128/ECB/PKCS5Padding, key = MD5 of the key string),
 * since a number MyInfo encrypts here is decrypted by AESFileUtils on a friend's phone.
 */
@Implements(value = TPNFunc.class, isInAndroidSdk = false)
public class ShadowTPNFunc {

	private static final int TIMEOUT = 5000;

	private String host;
	private String token;
	private String logPath;
	private int logLevel;
	private boolean udpOpen;

	/** The real class loads libTPN here; there is no library to load. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected void AlgoInit() {
	}

	@Implementation
	protected int LogInit(String log_path, int log_level, int log_size) {
		logPath = log_path;
		logLevel = log_level;
		return TPNFunc.RET_TPN_SUCCESS;
	}

	@Implementation
	protected void Log(int log_level, String log_msg) {
		if (logPath == null || log_level > logLevel) {
			return;
		}
		try (Writer w = new FileWriter(logPath + "/tpn.log", true)) {
			w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + log_msg + "\n");
		} catch (IOException e) {
			// No log directory: nothing is written.
		}
	}

	/**
	 * The app passes (cert path, product id, device number, TPN host, 8110, 8112) in the slots
	 * declared as (host, port, file_path, pswd_pools, log_level, log_size).
	 */
	@Implementation
	protected int TpnInit(String host, int port, String file_path, String pswd_pools, int log_level, int log_size) {
		if (file_path == null || file_path.isEmpty() || pswd_pools == null || pswd_pools.isEmpty()) {
			return TPNFunc.RET_TPN_PARA_ERR;
		}
		this.token = file_path;
		this.host = pswd_pools;
		return TPNFunc.RET_TPN_SUCCESS;
	}

	@Implementation
	protected int HandShake() {
		try {
			call("hello", null);
			return TPNFunc.RET_TPN_SUCCESS;
		} catch (IOException e) {
			return TPNFunc.RET_TPN_TIMEOUT;
		}
	}

	/** -2 makes the app shake hands again. */
	@Implementation
	protected int HeartBeat() {
		try {
			call("hello", null);
			return TPNFunc.RET_TPN_SUCCESS;
		} catch (IOException e) {
			return TPNFunc.RET_TPN_IO_ERR;
		}
	}

	@Implementation
	protected int NewUdpConnect(int udp_port) {
		udpOpen = true;
		return TPNFunc.RET_TPN_SUCCESS;
	}

	@Implementation
	protected void DelUdpConnect() {
		udpOpen = false;
	}

	/** The app reads the number of waiting payloads from the second array. */
	@Implementation
	protected int RecvUdpCmd(int[] tpn_result, int[] udp_port) {
		if (!udpOpen) {
			return TPNFunc.RET_TPN_IO_ERR;
		}
		try {
			int count = Integer.parseInt(new String(call("count", null), StandardCharsets.UTF_8).trim());
			tpn_result[0] = 0;
			udp_port[0] = count;
			return TPNFunc.RET_TPN_SUCCESS;
		} catch (IOException | NumberFormatException e) {
			return TPNFunc.RET_TPN_IO_ERR;
		}
	}

	/** Copies one payload into udp_val; returns how many still wait, or -5 when none did. */
	@Implementation
	protected int PullMessage(byte[] udp_val) {
		try {
			int[] remaining = new int[] { -1 };
			byte[] payload = call("pull", remaining);
			if (remaining[0] < 0) {
				return TPNFunc.RET_TPN_NO_MSG;
			}
			System.arraycopy(payload, 0, udp_val, 0, Math.min(payload.length, udp_val.length - 1));
			return remaining[0];
		} catch (IOException e) {
			return TPNFunc.RET_TPN_TIMEOUT;
		}
	}

	@Implementation
	protected byte[] AesEncryptByte(String key, byte[] data, int bits) {
		try {
			return cipher(Cipher.ENCRYPT_MODE, key).doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			return null;
		}
	}

	@Implementation
	protected byte[] AesDecryptByte(String key, byte[] data, int bits) {
		try {
			return cipher(Cipher.DECRYPT_MODE, key).doFinal(data);
		} catch (GeneralSecurityException | RuntimeException e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
		byte[] k = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(k, "AES"));
		return c;
	}

	/** GET http://host/tpn/what?token=...; remaining gets X-Remaining (left -1 on 204). */
	private byte[] call(String what, int[] remaining) throws IOException {
		if (host == null) {
			throw new IOException("TpnInit was not called");
		}
		URL url = new URL("http://" + host + "/tpn/" + what + "?token=" + URLEncoder.encode(token, "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		try {
			int code = c.getResponseCode();
			if (code == 204) {
				return new byte[0];
			}
			if (code != 200) {
				throw new IOException("HTTP " + code);
			}
			if (remaining != null) {
				remaining[0] = Integer.parseInt(c.getHeaderField("X-Remaining"));
			}
			try (InputStream in = c.getInputStream()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				return out.toByteArray();
			}
		} finally {
			c.disconnect();
		}
	}
}
