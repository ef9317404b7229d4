/*
 * Serializable value object for an email template, holding a subject, a body and a flag that marks
 * it as customized. It can be built empty for XML binding, from explicit values, or copied from a
 * stored Template or another EmailTemplate with a new flag value.
 */
package com.normevio.lockpoint.model;

import com.normevio.lockpoint.activeobjects.models.Template;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EmailTemplate
{
    @XmlElement(name = "customized")
    private boolean customized;
    @XmlElement(name = "subject")
    private String subject;
    @XmlElement(name = "body")
    private String body;
    
    /**
     * JAXB needs a no-argument constructor so it can create the object before filling the
     * annotated fields.
     */
    public EmailTemplate()
    {

    }

    public EmailTemplate(boolean customized, String subject, String body)
    {
        this.customized = customized;
        this.subject = subject;
        this.body = body;
    }

    public EmailTemplate(Template template, boolean customized)
    {
        this(customized, template.getSubject(), template.getBody());
    }

    /**
     * Copies only the subject and body and takes the customized flag from the argument, so the
     * source's flag is ignored; a null template throws NullPointerException.
     */
    public EmailTemplate(EmailTemplate template, boolean customized)
    {
        this(customized, template.getSubject(), template.getBody());
    }
    
    public boolean isCustomized()
    {
        return customized;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getBody()
    {
        return body;
    }

    public void setCustomized(boolean customized)
    {
        this.customized = customized;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public void setBody(String body)
    {
        this.body = body;
    }
    
}
