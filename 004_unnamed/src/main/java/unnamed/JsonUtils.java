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
 * The type Json utils.
 */
public final class JsonUtils {
	/**
	 * Converts an object to a JSON string.
	 *
	 * @param object the object
	 * @return the json string
	 * @throws ServiceCallException the service call exception
	 */
	public static String toJson(Object object) throws ServiceCallException{
		// The Jackson exceptions are caught before IOException because they extend it; placing
		// them after the IOException catch would not compile.
		String sval=null;
		ObjectMapper objectMapper=new ObjectMapper();
		try {
			// The request is not logged: it may hold the PIN block, KSN and card data.
			sval=objectMapper.writeValueAsString(object);
		}catch (JsonGenerationException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_GENERATION_EXCEPTION .toString());
		}catch (JsonMappingException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
		}catch (IOException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
		}catch (NullPointerException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
		}catch (Exception e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
		}
		return sval;
		
	}
	
	/**
	 * Converts an object to JSON bytes.
	 *
	 * @param object the object
	 * @return the json bytes
	 * @throws ServiceCallException the service call exception
	 */
	public static byte[] toJsonBytes(Object object) throws ServiceCallException{
		ObjectMapper objectMapper=new ObjectMapper();
		byte[] bval=null;
		try {
			// The request is not logged: it may hold the PIN block, KSN and card data. The
			// returned bytes are the compact encoding, UTF-8 by default.
			bval=objectMapper.writeValueAsBytes(object);
		}catch (JsonGenerationException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_GENERATION_EXCEPTION .toString());
		}catch (JsonMappingException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
		}catch (IOException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
		}catch (NullPointerException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
		}catch (Exception e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
		}
		return bval;
	}

	/**
	 * The second argument supplies only its runtime class. That instance is not filled in; a new
	 * object is returned and must be cast. A null argument ends in the null-pointer error code.
	 */
	public static Object fromJson(byte[] resp, Object serviceResponseObj) throws ServiceCallException {
		ObjectMapper objectMapper=null;
		try {
			objectMapper=new ObjectMapper();
			serviceResponseObj = objectMapper.readValue(resp, serviceResponseObj.getClass());
		} catch (JsonParseException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_PARSE_EXCEPTION.toString());
		}catch (JsonMappingException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
		}catch (IOException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
		}catch (NullPointerException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
		}catch (Exception e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
		}
		return serviceResponseObj;
	}

	/**
	 * It is used to convert JSON object into {@link com.raltevan.sdk.vo.PaymentDetailsVO} model class.
	 *
	 * @param resp the bytes of Json object
	 * @return PaymentDetailsVO object
	 * @throws ServiceCallException the service call exception
	 */
	public static ArrayList<PaymentDetailsVO> parsePaymentDetails(byte[] resp) throws ServiceCallException {
		// The empty list is replaced by the parsed result, so a body of just "null" returns null
		// rather than an empty list.
		ArrayList<PaymentDetailsVO> paymentDetailsList =new ArrayList<PaymentDetailsVO>();
		ObjectMapper objectMapper=null;
		try {
			objectMapper=new ObjectMapper();
			// The anonymous TypeReference keeps the element type, so entries become
			// PaymentDetailsVO instead of maps.
			paymentDetailsList=objectMapper.readValue(resp,
					new TypeReference<ArrayList<PaymentDetailsVO>>() {
			});
		} catch (JsonParseException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_PARSE_EXCEPTION.toString());
		}catch (JsonMappingException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
		}catch (IOException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
		}catch (NullPointerException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
		}catch (Exception e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
		}
		return paymentDetailsList;
	}
	
	/**
	 * It is used to convert JSON object into {@link com.raltevan.sdk.vo.AcquirerEmiDetailsVO} model class or array of {@link com.raltevan.sdk.vo.AcquirerEmiDetailsVO} object.
	 *
	 * @param resp the bytes of Json object
	 * @return ArrayList<AcquirerEmiDetailsVO> object
	 * @throws ServiceCallException the service call exception
	 */
	public static ArrayList<AcquirerEmiDetailsVO> parseEmiDetails(byte[] resp) throws ServiceCallException {
		// The body must be a JSON array; with default mapper settings a single object fails with
		// the mapping error code. Empty-list and null handling match parsePaymentDetails.
		ArrayList<AcquirerEmiDetailsVO> emiDetailsList =new ArrayList<AcquirerEmiDetailsVO>();
		ObjectMapper objectMapper=null;
		try {
			objectMapper=new ObjectMapper();
			emiDetailsList=objectMapper.readValue(resp,
					new TypeReference<ArrayList<AcquirerEmiDetailsVO>>() {
			});
		} catch (JsonParseException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_PARSE_EXCEPTION.toString());
		}catch (JsonMappingException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
		}catch (IOException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
		}catch (NullPointerException e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
		}catch (Exception e) {
			e.printStackTrace();
			throw new ServiceCallException(ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
		}
		return emiDetailsList;
	}
}
