/*
 * Reads a companion-app action event from Confluence through reflection, calling its methods by
 * name without linking to the event class at compile time. It also gathers helpers for the
 * surrounding request filtering: a JSON mapper, fixed header and action names, integer parameter
 * parsing, pattern matching and replay of a captured response. The constructor fetches the
 * companion action bean once, and the getters call event methods on demand. Callers must first
 * check that the event's class name equals getCompanionEventClassName.
 */
package com.normevio.lockpoint;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.AnnotationIntrospector;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.introspect.JacksonAnnotationIntrospector;
import org.codehaus.jackson.xc.JaxbAnnotationIntrospector;

public class CompanionEventWrapper {

    private ConfluenceEvent event;
    private Class eventClass;
    private Object companionBean;

    public static ObjectMapper createJsonMapper() {
        ObjectMapper om = new ObjectMapper();
        AnnotationIntrospector primary = new JaxbAnnotationIntrospector();
        AnnotationIntrospector secondary = new JacksonAnnotationIntrospector();
        // JAXB annotations take precedence, and Jackson's own annotations are used where JAXB
        // gives no answer.
        AnnotationIntrospector pair = AnnotationIntrospector.pair(primary, secondary);
        om.setAnnotationIntrospector(pair);
        return om;
    }

    public static String getCompanionEventClassName() {
        return "com.atlassian.confluence.plugins.previews.api.CompanionActionEvent";
    }

    public static String getDiscardAction() {
        return "DISCARD";
    }

    /**
     * Instantiate a CompanionEventWrapper from a real {@link com.atlassian.confluence.event.events.ConfluenceEvent}. This event should have been determined to be of the
     * correct type, for instance, by previously having ensured that <code>event.getClass().getName()</code> equals
     * the value returned by {@link #getCompanionEventClassName}.
     *
     * @param event
     */
    public CompanionEventWrapper(ConfluenceEvent event) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        this.event = event;
        this.eventClass = event.getClass();
        // An event class without this public no-argument method makes the constructor throw
        // NoSuchMethodException.
        Method m = eventClass.getMethod("getCompanionActionBean");
        companionBean = m.invoke(event);
    }

    public ConfluenceUser getTrigger() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method m = eventClass.getMethod("getTrigger");
        return (ConfluenceUser) m.invoke(event);
    }

    public long getAttachmentId() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method m = eventClass.getMethod("getAttachmentId");
        // The reflective Long is unboxed, so a null return would throw NullPointerException.
        return (Long) m.invoke(event);
    }

    public String getCompanionAction() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Gives null when there is no bean, and again below when the bean has no action.
        if (companionBean == null) return null;

        Method m = companionBean.getClass().getMethod("getAction");
        Object enumConstant = m.invoke(companionBean);
        if (enumConstant == null) return null;

        // Returns the action value's toString text; getDiscardAction supplies DISCARD to compare
        // it with.
        m = enumConstant.getClass().getMethod("toString");
        return (String) m.invoke(enumConstant);
    }

    public static String getUserAgentHeaderName() {
        return "User-Agent";
    }

    public static String getCompanionUserAgent() {
        return "AtlassianCompanion";
    }

    public static String getCompanionVersion() {
        return "7.3";
    }

    public static Integer parseIntParam(Map<String, String> params, String name) {
        try {
            String value = params.get(name);
            // Null for a missing parameter or one that is not a whole number: "7" gives 7, but
            // "7.5" gives null.
            return (value != null) ? Integer.parseInt(value) : null;

        } catch (NumberFormatException e) {
            return null;
        }
    }

    public CompanionEventWrapper() {
    }

    public static MatcherWrapper matchRegex(String encryptedPattern, String str) {
        // The pattern arrives encrypted and is decrypted before compiling; DOTALL lets a dot match
        // line breaks too, so a match can span several lines of a body.
        String patternStr = StringDecryptor.decrypt(encryptedPattern);
        Pattern p = Pattern.compile(patternStr, Pattern.DOTALL);
        return new MatcherWrapper(p.matcher(str));
    }

    /**
     * Gets the buffered content and writes it to the proper output
     *
     * @param capturingResponseWrapper
     * @param originalHttpResponse
     */
    public static void writeResponse(CapturingResponseWrapper capturingResponseWrapper, HttpServletResponse originalHttpResponse) throws IOException {
        // Reading the body flushes the wrapper's writer first, so text written through getWriter
        // is included.
        byte[] bodyBytes = capturingResponseWrapper.getBodyBytes();
        ServletOutputStream outputStream = originalHttpResponse.getOutputStream();
        // The status and the length are set before any body byte is written, while headers can
        // still change.
        originalHttpResponse.setStatus(capturingResponseWrapper.getCapturedStatus());
        // The length is the byte count of the captured body, not its character count, which
        // matters for multi-byte text.
        originalHttpResponse.setContentLength(bodyBytes.length);
        outputStream.write(bodyBytes);
        // Closing commits the response, so nothing more can be written to it afterwards.
        outputStream.close();
    }

}
