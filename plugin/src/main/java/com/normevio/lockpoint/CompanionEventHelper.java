/*
 * Gathers static helpers for batching, string checks, stream reading and response copying, plus an
 * instance wrapper that reads data from a Confluence event by reflection. The reflective
 * constructor fetches the event's companion action bean up front; the getters then call
 * getTrigger, getAttachmentId and getAction by name, so the event class needs no compile-time
 * dependency and an absent method surfaces as NoSuchMethodException.
 */
package com.normevio.lockpoint;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.user.ConfluenceUser;
import com.eclipsesource.json.JsonArray;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

public class CompanionEventHelper {
	
	private ConfluenceEvent event;
	
	private Class<?> eventClass;
	
	private Object companionBean;
	
    public static String getUserAgentHeaderName() {
    	return "User-Agent";
    }
    
    public static String getUserAgentValue() {
    	return "AtlassianCompanion";
    }
    
    public static String getCompanionVersion() {
    	return "7.3";
    }
    
    public static String getCompanionActionEventClassName() {
    	return "com.atlassian.confluence.plugins.previews.api.CompanionActionEvent";
    }
    
    public static String getDiscardAction() {
    	return "DISCARD";
    }
	
	public CompanionEventHelper() {
	}
	
	public CompanionEventHelper(ConfluenceEvent event) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		this.event = event;
		this.eventClass = this.event.getClass();
		// getMethod looks only at public methods of the event's runtime class; a null bean is kept
		// and makes getCompanionAction return null.
		this.companionBean = this.eventClass.getMethod("getCompanionActionBean").invoke(event);
	}
	
	public ConfluenceUser getTriggerUser() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		return (ConfluenceUser)this.eventClass.getMethod("getTrigger").invoke(this.event);
	}
	
	public long getAttachmentId() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// The result is unboxed to long, so a null return would throw NullPointerException.
		return (long)this.eventClass.getMethod("getAttachmentId").invoke(this.event);
	}
	
	public String getCompanionAction() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		if (this.companionBean == null) {
			return null;
		}
		
		final Object action = this.companionBean.getClass().getMethod("getAction").invoke(this.companionBean);
		if (action == null) {
			return null;
		}
		
		// toString is called reflectively on the action, returning its own string form whatever
		// its type.
		return (String)action.getClass().getMethod("toString").invoke(action);
	}
	
	public static JsonArray toJsonArray(final List<String> list) {
		JsonArray result = new JsonArray();
		
		for (String item : list) {
			result.add(item);
		}
		
		return result;
	}
	
	/**
	 * Example: 5 items with batchSize 2 give ranges 0-2, 2-4 and 4-5. The batches are subList
	 * views backed by the input list, and batchSize must be positive for the loop to advance.
	 */
	public static List<List<String>> partition(final int batchSize, final List<String> list) {
		List<List<String>> result = new ArrayList<List<String>>();
		
		for (int i = 0; i < list.size(); i+= batchSize) {
		    result.add(list.subList(i, Math.min(list.size(), i + batchSize)));
		}
		
		return result;
	}
	
    @SneakyThrows
    public static byte[] readAllBytes(InputStream in) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer, 0, 4096)) != -1) {
            outStream.write(buffer, 0, len);
        }
        return outStream.toByteArray();
    }
    
    public static String[] splitOn(final String source, final char token) {
    	final String tokenAsString = "" + token;
    	String input = source; 
    	if (input == null) {
    		return new String[] {};
    	}
    	
    	// All leading tokens are stripped but only one trailing token; String.split then drops any
    	// trailing empty parts, and the token reaches split as a regular expression. Example:
    	// "/a/b/" with '/' gives ["a", "b"], and null gives an empty array.
    	while (input.startsWith(tokenAsString)) {
    		input = input.substring(1);
    	}
    	if (input.endsWith(tokenAsString)) {
    		input = input.substring(0, input.length() - 1);
    	}
    	
    	return input.split(tokenAsString);
    }
    
    public static boolean isBlank(final String input) {
    	if (input == null) {
    		return true;
    	}
    	// Null, empty and all-whitespace strings count as blank, using Character.isWhitespace for
    	// each character.
    	for (int i = 0; i < input.length(); i++) {
    		if (Character.isWhitespace(input.charAt(i)) == false) {
    			return false;
    		}
    	}
    	return true;
    }

    public static boolean isNotBlank(final String input) {
    	return !isBlank(input);
    }
    
    public static boolean isEmpty(final String input) {
    	return (input == null) || input.isEmpty();
    }
    
    public static boolean isNotEmpty(final String input) {
    	return (isEmpty(input) == false);
    }
    
    public static String trimOrNull(final String input) {
    	return (input == null) 
    			? null 
    			: input.trim();
    }
    
    public static MatcherWrapper matchPattern(
    		final String encryptedPattern, 
    		final String toMatch) 
    throws 
    	InvalidAlgorithmParameterException, 
    	InvalidKeyException, 
    	NoSuchAlgorithmException, 
    	BadPaddingException, 
    	IllegalBlockSizeException, 
    	NoSuchPaddingException {
    	// The pattern is decrypted and compiled on every call; DOTALL lets "." match line breaks
    	// in the text being matched.
    	final String decryptedPattern = StringDecryptor.decrypt(encryptedPattern);
    	final Pattern pattern = Pattern.compile(decryptedPattern, Pattern.DOTALL);
    	final Matcher m = pattern.matcher(toMatch);
    	
    	return new MatcherWrapper(m);
    }
    
    @SneakyThrows
    public static void writeResponse(final CapturingResponseWrapper2 capturedResponse, final HttpServletResponse httpResponse) {
        final byte[] content = capturedResponse.getContent();
        
        // The status and the content length are set before the body is written, because writing
        // can commit the response headers.
        final ServletOutputStream os = httpResponse.getOutputStream();
        
        // Set status
        httpResponse.setStatus(capturedResponse.getStatus());
        
        // Write response
        httpResponse.setContentLength(content.length);
        os.write(content);
        // Closing the stream completes the response, so nothing more can be written to it
        // afterwards.
        os.close();
    }
}
