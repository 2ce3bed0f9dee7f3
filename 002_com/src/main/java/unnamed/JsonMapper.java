/*
 * Converts request objects to JSON strings or bytes with Jackson's ObjectMapper, and converts
 * server response bytes back into a single object or a typed list. No state is shared between
 * calls, since each method builds its own ObjectMapper. Every method catches its failures and
 * rethrows them as ServiceCallException carrying an ErrorCodeEnum string, so the payment tasks
 * only have to handle one checked exception. In each catch chain the order matters: the Jackson
 * exceptions extend IOException and must come before it, or their catch blocks would be
 * unreachable and the class would not compile.
 */
package unnamed;

import com.raltevan.sdk.enums.ErrorCodeEnum;
import com.raltevan.sdk.exception.ServiceCallException;
import com.raltevan.sdk.vo.AcquirerEmiDetailsVO;
import com.raltevan.sdk.vo.PaymentDetailsVO;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * The JSON object mapper implementation for mapping all the VOs and POJOs
 * to and fro from the bytes returned from the server
 *
 */
public final class JsonMapper {

	/**
	 * <p>The object now being converted into JSON string</p>
	 * @param requestPojo
	 * @return String
	 * @throws ServiceCallException
	 */
	public static String toJson(Object requestPojo)
			throws ServiceCallException {
		// A fresh mapper per call keeps the method free of shared mutable state, at the cost of
		// building a mapper each time.
		ObjectMapper om = new ObjectMapper();
		try {
			// Serialization goes through the object's getters, so whatever the value object
			// exposes ends up in the string.
			return om.writeValueAsString(requestPojo);
		} catch (JsonGenerationException jge) {
			jge.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_GENERATION_EXCEPTION.toString());
		} catch (JsonMappingException jme) {
			jme.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
		} catch (IOException ie) {
			ie.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
		} catch (NullPointerException npe) {
			// A NullPointerException thrown during serialization is reported as
			// JSON_NULL_POINTER_EXCEPTION rather than escaping to the calling task.
			npe.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
		} catch (Exception e) {
			// Any other runtime failure is folded into JSON_UNKNOWN_EXCEPTION, so callers never
			// see an unchecked exception from this method.
			e.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
		}
	}

	/**
	 *<p>The object converted into JSON byte array</p>
	 * @param requestPojo
	 * @return byte[]
	 * @throws ServiceCallException
	 */
	public static byte[] toJsonBytes(Object requestPojo)
			throws ServiceCallException {
		ObjectMapper om = new ObjectMapper();
		try {
			// Same mapping as toJson, but the result is the encoded bytes, ready to send as a
			// request body without a separate String conversion.
			return om.writeValueAsBytes(requestPojo);
		} catch (JsonGenerationException jge) {
			jge.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_GENERATION_EXCEPTION.toString());
		} catch (JsonMappingException jme) {
			jme.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
		} catch (IOException ie) {
			ie.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
		}
	}

	/**
	 * <p>The Object instance and the JSON bytes returned from the server processed for conversion</p>
	 * @param responseBytes
	 * @param pojo
	 * @return Object
	 * @throws ServiceCallException
	 */
	public static Object fromJson(byte[] responseBytes, Object pojo)
			throws ServiceCallException {
		try {
			ObjectMapper om = new ObjectMapper();
			// The pojo argument is used only for its runtime class: readValue builds a new
			// instance and never fills the one passed in. Callers must therefore use the return
			// value and cast it, as the tasks do with HostResponse. A null pojo throws
			// NullPointerException here, which is reported as JSON_NULL_POINTER_EXCEPTION.
			pojo = om.readValue(responseBytes, pojo.getClass());
			return pojo;
		} catch (JsonParseException jpe) {
			// Malformed JSON ends up here as JSON_PARSE_EXCEPTION. JSON that parses but cannot be
			// bound to the target class is handled by the next catch as JSON_MAPPING_EXCEPTION.
			jpe.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_PARSE_EXCEPTION.toString());
		} catch (JsonMappingException jme) {
			jme.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
		} catch (IOException ie) {
			ie.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
		}
	}

	/**
	 * This method will return the list of payment details for the response bytes 
	 * @param responseBytes
	 * @return {@link PaymentDetailsVO}
	 * @throws ServiceCallException
	 *             instance
	 */
	public static ArrayList<PaymentDetailsVO> parsePaymentDetails(byte[] responseBytes)
			throws ServiceCallException {
		try {
			// This empty list is replaced by the result of readValue and is never returned as it
			// stands.
			ArrayList<PaymentDetailsVO> paymentDetails = new ArrayList<PaymentDetailsVO>();
			ObjectMapper om = new ObjectMapper();
			// The anonymous TypeReference subclass keeps the element type at runtime. Without it,
			// erasure would leave Jackson with a bare list of maps instead of PaymentDetailsVO
			// objects.
			TypeReference<ArrayList<PaymentDetailsVO>> typeRef = new TypeReference<ArrayList<PaymentDetailsVO>>() {};
			// The body must be a top-level JSON array. For example, "[{...},{...}]" yields a list
			// of two, and "[]" yields an empty list, which TransactionStatusTask reports as no
			// record found.
			paymentDetails = (ArrayList<PaymentDetailsVO>) om.readValue(responseBytes, typeRef);
			return paymentDetails;
		} catch (JsonParseException jpe) {
			jpe.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_PARSE_EXCEPTION.toString());
		} catch (JsonMappingException jme) {
			jme.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
		} catch (IOException ie) {
			ie.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
		}
	}
	
	/**
	 * This method will return the list of acquirer EMI details for the response bytes 
	 * @param responseBytes
	 * @return {@link AcquirerEmiDetailsVO}
	 * @throws ServiceCallException
	 *             instance
	 */
	public static ArrayList<AcquirerEmiDetailsVO> parseEmiDetails(byte[] responseBytes)
			throws ServiceCallException {
		try {
			ArrayList<AcquirerEmiDetailsVO> emiDetails = new ArrayList<AcquirerEmiDetailsVO>();
			ObjectMapper om = new ObjectMapper();
			TypeReference<ArrayList<AcquirerEmiDetailsVO>> typeRef = new TypeReference<ArrayList<AcquirerEmiDetailsVO>>() {};
			// Same array binding as parsePaymentDetails, with AcquirerEmiDetailsVO as the element
			// type.
			emiDetails = (ArrayList<AcquirerEmiDetailsVO>) om.readValue(responseBytes, typeRef);
			return emiDetails;
		} catch (JsonParseException jpe) {
			jpe.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_PARSE_EXCEPTION.toString());
		} catch (JsonMappingException jme) {
			jme.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
		} catch (IOException ie) {
			ie.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServiceCallException(
					ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
		}
	}
	

}
