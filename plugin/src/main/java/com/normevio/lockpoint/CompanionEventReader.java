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

/**
 * Reads Companion event data through reflection, and provides helpers
 * for Companion requests and responses.
 */
public class CompanionEventReader {

    private ConfluenceEvent event;
    private Class<?> eventClass;
    private Object companionBean;

    /**
     * Creates and returns a correctly-configured Jackson Object Mapper.
     */
    public static ObjectMapper createJsonMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // pair() makes the JAXB introspector primary, so JAXB annotations win where a member
        // carries both kinds; Jackson annotations apply only where JAXB gives no answer.
        mapper.setAnnotationIntrospector(AnnotationIntrospector.pair(new JaxbAnnotationIntrospector(), new JacksonAnnotationIntrospector()));
        return mapper;
    }

    /**
     * Returns the qualified classname of the companion action event.
     */
    public static String getEventClassName() {
        // Only a name is returned; nothing here loads the class or checks that it exists.
        return "com.atlassian.confluence.plugins.previews.api.CompanionActionEvent";
    }

    /**
     * Returns the string value of the discard companion action.
     */
    public static String getDiscardAction() {
        return "DISCARD";
    }

    public CompanionEventReader(ConfluenceEvent event) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        this.event = event;
        this.eventClass = event.getClass();
        // Looked up by name at runtime, so an event class without getCompanionActionBean() fails
        // construction with NoSuchMethodException. The bean itself may be null;
        // getCompanionAction() handles that.
        this.companionBean = eventClass.getMethod("getCompanionActionBean").invoke(event);
    }

    /**
     * Returns the event trigger associated with this companion event.
     */
    public ConfluenceUser getTrigger() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method getTriggerMethod = eventClass.getMethod("getTrigger");
        return (ConfluenceUser) getTriggerMethod.invoke(this.event);
    }

    /**
     * Returns the attachment ID affected by this event.
     * @return the attachmentID
     */
    public long getAttachmentId() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method getAttachmentId = eventClass.getMethod("getAttachmentId");
        // The cast unboxes the result, so a null return throws NullPointerException and a non-Long
        // return throws ClassCastException.
        return (Long) getAttachmentId.invoke(this.event);

    }



    /**
     * Returns a string value corresponding to the action associated with
     * this companion operation.
     */
    public String getCompanionAction() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A missing bean and a missing action type both give null, so callers cannot tell them
        // apart.
        if (companionBean == null) {
            return null;
        }
        Object companionActionType = companionBean.getClass().getMethod("getAction").invoke(companionBean);

        if (companionActionType == null) {
            return null;
        }

        // The action type's class is not known at compile time, so its text comes from a
        // reflective toString() call. This is the value to compare with getDiscardAction().
        return (String) companionActionType.getClass().getMethod("toString").invoke(companionActionType);
    }

    /**
     * Returns the header used to indicate the user agent in companion requests.
     */
    public static String getUserAgentHeaderName() {
        return ("User-Agent");
    }

    /**
     * Returns the expected value in the header for the user agent.
     */
    public static String getCompanionUserAgent() {
        return "AtlassianCompanion";
    }

    /**
     * Returns the expected companion version.
     */
    public static String getCompanionVersion() {
        return "7.3";
    }

    /**
     * Parses an integer parameter, returning null if it is missing or not a number.
     */
    public static Integer parseIntParam(Map<String, String> params, String name) {
        // Missing keys, non-numeric text such as "12a" or " 5", and values outside int range all
        // give null, because parseInt throws NumberFormatException for each. A null params map is
        // not caught and throws.
        try {
            String value = (params.get(name));
            if (value != null) {
                return Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return null;
    }

    public CompanionEventReader() {
    }

    /**
     * Matches the text against the given pattern.
     */
    public static MatcherWrapper matchPattern(String pattern, String text) {
        // The pattern is converted by RegexUtil first. DOTALL lets '.' also match line
        // terminators, so multi-line text can match.
        Pattern fullPattern = Pattern.compile(PatternTranslator.translate(pattern), Pattern.DOTALL);
        return new MatcherWrapper(fullPattern.matcher(text));
    }

    /**
     * Copies the captured body and status into the response.
     */
    public static void writeResponse(CapturingResponseWrapper responseWrapper, HttpServletResponse response) throws IOException {
        byte[] responseData = responseWrapper.getBodyBytes();
        ServletOutputStream stream = response.getOutputStream();
        // The status and the length from the captured bytes are set before the body is written,
        // so they go out with the first write.
        response.setStatus(responseWrapper.getCapturedStatus());
        response.setContentLength(responseData.length);
        stream.write(responseData);
        stream.close();
    }

}
