/*
 * Declares the ActiveObjects table LPTEMPLATE, which holds one email template per space, type and
 * language, as read and written by TemplateDao.
 */
package com.normevio.lockpoint.activeobjects.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("LPTEMPLATE")
@Preload("*")
public interface TemplateEntity extends Entity {
    @Indexed
    public Long getSpaceId();

    @Indexed
    public void setSpaceId(Long spaceId);

    public String getLanguage();

    public void setLanguage(String language);

    /**
     * Holds a Template.Format name as text, as TYPE holds a Template.Type name; TemplateDao parses
     * both back with Enum.valueOf.
     */
    @NotNull
    public String getFormat();

    @NotNull
    public void setFormat(String format);


    @NotNull
    public String getType();

    @NotNull
    public void setType(String type);

    @NotNull
    public String getSubject();

    @NotNull
    public void setSubject(String subject);

    @StringLength(StringLength.UNLIMITED)
    @NotNull
    public String getBody();

    @StringLength(StringLength.UNLIMITED)
    @NotNull
    public void setBody(String body);
}
