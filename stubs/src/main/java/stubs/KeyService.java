package stubs;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.codehaus.jackson.node.ObjectNode;

/**
 * The payment-host stand-in's remote key injection service. For a Miura reader it takes the files
 * the reader made when its P2PE module was initialised and, when the terminal certificate names
 * that reader, answers the key files for it: DUKPT PIN and data keys with their initial KSNs, the
 * HSM certificate, and a key block protection key signed for the reader's serial number. For a
 * Newland reader it takes the reader's RSA public key (its modulus, exponent 65537; shorter than
 * 1024 bits is refused with response code 101) and answers a digital envelope made for that key: three fresh DUKPT keys (track, EMV, PIN; 16 bytes each)
 * with their KSNs (10 bytes each), enciphered under the reader's key.
 */
class KeyService {

	private final SecureRandom random = new SecureRandom();

	KeyService(PaymentHost host) {
		host.route("/RKI/terminalFiles", request -> {
			host.checkSession(request);
			String terminal = request.path("terminalId").getTextValue();
			byte[] certificate;
			try {
				certificate = request.path("terminalFile").getBinaryValue();
			} catch (java.io.IOException e) {
				certificate = null;
			}
			if (terminal == null || certificate == null || !new String(certificate).equals("CERT terminal " + terminal)) {
				throw new PaymentHost.HostError("RKI401", "Terminal certificate does not match the terminal");
			}
			ObjectNode reply = host.mapper.createObjectNode();
			String kbpk = "KBPK " + terminal + " " + MiuraReader.hex(key(16));
			file(reply, "dukptPinTr", key(48));
			file(reply, "dukptPinTxt", MiuraReader.hex(key(10)).getBytes());
			file(reply, "dukptSredTr", key(48));
			file(reply, "dukptSredTxt", MiuraReader.hex(key(10)).getBytes());
			file(reply, "hsm", ("CERT HSM " + MiuraReader.hex(key(8))).getBytes());
			file(reply, "kbpkRsa", kbpk.getBytes());
			// The signature in this stub is a SHA-256 hex digest of the key text and terminal ID,
			// which the simulated reader recomputes to check it, unlike a real key block
			// protection key signature, which is made with the host's RSA private key.
			file(reply, "kbpkSig", MiuraReader.sha(kbpk + terminal).getBytes());
			return reply;
		});
		host.route("/RKI/DigiEnvelopeRKI", request -> {
			host.checkSession(request.path("userID").getLongValue(), request.path("token").getTextValue());
			ObjectNode reply = host.mapper.createObjectNode();
			try {
				BigInteger modulus = new BigInteger(request.path("rsaPublicKey").getTextValue(), 16);
				if (modulus.bitLength() < 1024) {
					throw new IllegalArgumentException("key too weak for an envelope");
				}
				RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537));
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
				reply.put("responseCode", "000");
				reply.put("digitalEnvelope", MiuraReader.hex(cipher.doFinal(key(78))));
			} catch (Exception e) {
				reply.put("responseCode", "101");
			}
			reply.put("terminalID", request.path("terminalID").getTextValue());
			return reply;
		});
	}

	private byte[] key(int length) {
		byte[] key = new byte[length];
		random.nextBytes(key);
		return key;
	}

	private static void file(ObjectNode reply, String name, byte[] data) {
		reply.put(name + "File", data);
		reply.put(name + "FileSize", data.length);
	}
}
