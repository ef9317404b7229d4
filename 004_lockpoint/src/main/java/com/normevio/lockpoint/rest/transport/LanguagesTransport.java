/*
 * Response bean listing the available languages along with the user's default language code.
 */
package com.normevio.lockpoint.rest.transport;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.List;

@XmlRootElement
public class LanguagesTransport
{
    @XmlElement
    private String userDefault;

    @XmlElement
    private List<LanguageTransport> languages;

    public LanguagesTransport(String userDefault, List<LanguageTransport> languages)
    {
        this.userDefault = userDefault;
        // Only the reference is stored and the list is not copied, so later changes the caller
        // makes to it show up in the serialized output.
        this.languages = languages;
    }

    public String getUserDefault()
    {
        return userDefault;
    }

    public List<LanguageTransport> getLanguages()
    {
        return languages;
    }
}
