/*
 * Converts objects to and from JSON with Jackson 1.x's ObjectMapper: to a String or to bytes, into
 * the class of a sample object, or into typed lists of payment or EMI detail objects. Each method
 * builds its own ObjectMapper, so calls share no state. Every failure is printed and turned into a
 * ServiceCallException whose message is an ErrorCodeEnum name, picked by the kind of failure:
 * generation, parse, mapping, I/O, null pointer, or anything else.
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

public final class JsonMapper
{

    public static String toJson(Object object) throws ServiceCallException
    {
        ObjectMapper mapper = new ObjectMapper();

        // The catch order matters: Jackson's generation, parse and mapping exceptions are
        // IOExceptions, so they must come before the IOException clause, and the final Exception
        // clause takes whatever else is thrown, such as unchecked failures during serialization.
        try
        {
            return mapper.writeValueAsString(object);
        }
        catch (JsonGenerationException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_GENERATION_EXCEPTION.toString());
        }
        catch (JsonMappingException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Anything not matched above, other runtime exceptions included, still leaves as a
            // ServiceCallException, so callers handle one exception type.
            throw new ServiceCallException(ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
        }
    }

    public static byte[] toJsonBytes(Object object) throws ServiceCallException
    {
        ObjectMapper mapper = new ObjectMapper();
        try
        {
            // Jackson writes the bytes as UTF-8, holding the same JSON text that toJson would
            // return.
            return mapper.writeValueAsBytes(object);
        }
        catch (JsonGenerationException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_GENERATION_EXCEPTION.toString());
        }
        catch (JsonMappingException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
        }
    }

    /**
     * Returns Object, so callers cast the result to the type of the sample they passed.
     */
    public static Object fromJson(byte[] bytes, Object object) throws ServiceCallException
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();

            // Only the runtime class of the object argument is used; its field values are ignored
            // and a new instance of that class is returned, so a null object ends in
            // JSON_NULL_POINTER_EXCEPTION.
            return mapper.readValue(bytes, object.getClass());

        }
        catch (JsonParseException e)
        {
            e.printStackTrace();
            // Malformed JSON text, such as a truncated payload, ends here.
            throw new ServiceCallException(ErrorCodeEnum.JSON_PARSE_EXCEPTION.toString());
        }
        catch (JsonMappingException e)
        {
            e.printStackTrace();
            // Thrown when the JSON is well formed but doesn't fit the target class, for example an
            // unknown property or a string where a number is expected.
            throw new ServiceCallException(ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
        }
    }

    public static ArrayList<PaymentDetailsVO> parsePaymentDetailsList(byte[] jsonPayload) throws ServiceCallException
    {
        try
        {
            ArrayList<PaymentDetailsVO> listdata = new ArrayList<PaymentDetailsVO>();
            ObjectMapper mapper = new ObjectMapper();

            // The anonymous TypeReference subclass records ArrayList<PaymentDetailsVO> as its
            // generic supertype, which Jackson reads at runtime so each array element becomes a
            // PaymentDetailsVO instead of a generic map; the list created above is replaced.
            listdata = mapper.readValue(jsonPayload, new TypeReference<ArrayList<PaymentDetailsVO>>()
            {
            });
            return listdata;
        }
        catch (JsonParseException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_PARSE_EXCEPTION.toString());
        }
        catch (JsonMappingException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
        }
    }

    public static ArrayList<AcquirerEmiDetailsVO> parseEmiDetailsList(byte[] jsonPayload) throws ServiceCallException
    {
        try
        {
            ArrayList<AcquirerEmiDetailsVO> listdata = new ArrayList<AcquirerEmiDetailsVO>();
            ObjectMapper mapper = new ObjectMapper();

            // Works as the payment list does, with AcquirerEmiDetailsVO elements; the payload must
            // be a JSON array, otherwise Jackson raises a mapping exception.
            listdata = mapper.readValue(jsonPayload, new TypeReference<ArrayList<AcquirerEmiDetailsVO>>()
            {
            });
            return listdata;
        }
        catch (JsonParseException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_PARSE_EXCEPTION.toString());
        }
        catch (JsonMappingException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_MAPPING_EXCEPTION.toString());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
        }
    }
}
