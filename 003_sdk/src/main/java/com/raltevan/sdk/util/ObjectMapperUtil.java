/*
 * Converts objects to JSON text or bytes and parses JSON bytes back into an object of a
 * caller-chosen class or into lists of payment or acquirer EMI details, all through the Jackson
 * 1.x ObjectMapper. Each call builds its own mapper, so the methods share no state and need no
 * call order. Every failure is printed and rethrown as a ServiceCallException whose message is an
 * ErrorCodeEnum value as text, which lets callers tell generation, parse, mapping, I/O, null and
 * other failures apart.
 */
package com.raltevan.sdk.util;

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

public class ObjectMapperUtil 
{
       
    public static String convertObjectToJSONString(Object object) throws ServiceCallException
    {
        ObjectMapper mapper = new ObjectMapper();
        String requestJson = null;
        // In Jackson 1.x JsonGenerationException and JsonMappingException extend IOException, so
        // their catches must stay above the IOException one, or the compiler rejects the later
        // block as unreachable.
        try
        {
        	requestJson = mapper.writeValueAsString(object);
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
            // Any other write failure the mapper reports as a plain IOException lands here.
            throw new ServiceCallException(ErrorCodeEnum.JSON_IO_EXCEPTION.toString());
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_NULL_POINTER_EXCEPTION.toString());
        }
        catch (Exception e)
        {
            // Takes any remaining Exception, such as one thrown from a getter Jackson calls while
            // serialising, so callers receive a ServiceCallException for every Exception.
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_UNKNOWN_EXCEPTION.toString());
        }
        return requestJson;
    }

    public static byte[] convertObjectToJSONByteArray(Object object) throws ServiceCallException
    {
        ObjectMapper mapper = new ObjectMapper();
        byte[] requestJson = null;
        try
        {
            // Works like convertObjectToJSONString but yields the UTF-8 encoded bytes directly,
            // skipping the String; the catch chain and error codes are the same.
            requestJson = mapper.writeValueAsBytes(object);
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
        return requestJson;
    }
    
    public static Object convertJSONToObject(byte[] response,Object expectedResponse) throws ServiceCallException
    {
        Object object = null;
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            // Only the runtime class of expectedResponse is used: the JSON is mapped into a fresh
            // instance of that class, so a placeholder object of the wanted type is enough. A null
            // expectedResponse throws here and ends as JSON_NULL_POINTER_EXCEPTION.
            object = mapper.readValue(response, expectedResponse.getClass());
            // Reassigning the parameter does not change the caller's object; the caller must use
            // the returned value and cast it to the expected type.
            expectedResponse = object;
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
        return expectedResponse;
    }
    
    public static ArrayList<PaymentDetailsVO> convertJSONToArrayList(byte[] response) throws ServiceCallException
    {
        try
        {
            // This empty list is replaced by the list readValue returns whenever the read
            // succeeds.
            ArrayList<PaymentDetailsVO> responseList = new ArrayList<PaymentDetailsVO>();      
            ObjectMapper mapper = new ObjectMapper();
            // The anonymous TypeReference subclass keeps the generic element type, so Jackson
            // builds PaymentDetailsVO elements rather than maps; the response must be a top-level
            // JSON array.
            responseList = mapper.readValue(response, new TypeReference<ArrayList<PaymentDetailsVO>> (){});
            return responseList;
        }
        catch (JsonParseException e) 
        {
            e.printStackTrace();
            throw new ServiceCallException(ErrorCodeEnum.JSON_PARSE_EXCEPTION.toString());
        }
        catch (JsonMappingException e) 
        {
            // Reached when the JSON is well-formed but does not fit the target type, such as a
            // property the class does not have or a value of the wrong kind.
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

    public static ArrayList<AcquirerEmiDetailsVO> convertJSONToBankList(byte[] response) throws ServiceCallException
    {
        try 
        {
            ArrayList<AcquirerEmiDetailsVO> responseList = new ArrayList<AcquirerEmiDetailsVO>();      
            ObjectMapper mapper = new ObjectMapper();
            // Same pattern as convertJSONToArrayList, but each array element becomes an
            // AcquirerEmiDetailsVO.
            responseList = mapper.readValue(response, new TypeReference<ArrayList<AcquirerEmiDetailsVO>> (){});
            return responseList;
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
