package stubs;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.codehaus.jackson.node.ObjectNode;

/**
 * The payment-host stand-in's remote key injection service. For a Newland reader it takes the
 * reader's RSA public key (its modulus, exponent 65537) and answers a digital envelope made for
 * that key: three fresh DUKPT keys (track, EMV, PIN; 16 bytes each) with their KSNs (10 bytes
 * each), enciphered under the reader's key.
 */
class KeyService {

	private final SecureRandom random = new SecureRandom();

	KeyService(PaymentHost host) {
		host.route("/RKI/DigiEnvelopeRKI", request -> {
			host.checkSession(request.path("userID").getLongValue(), request.path("token").getTextValue());
			ObjectNode reply = host.mapper.createObjectNode();
			try {
				RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(request.path("rsaPublicKey").getTextValue(), 16),
						BigInteger.valueOf(65537));
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(spec));
				byte[] keys = new byte[78];
				random.nextBytes(keys);
				reply.put("responseCode", "000");
				reply.put("digitalEnvelope", MiuraReader.hex(cipher.doFinal(keys)));
			} catch (Exception e) {
				reply.put("responseCode", "101");
			}
			reply.put("terminalID", request.path("terminalID").getTextValue());
			return reply;
		});
	}
}
