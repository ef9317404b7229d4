package com.normevio.lockpoint.modules.dataprovider;

import com.atlassian.json.marshal.Jsonable;
import com.atlassian.webresource.api.data.WebResourceDataProvider;
import com.normevio.lockpoint.util.version.PluginVersionService;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * This is a web resource provider, it provides settings for the polling frequency
 * checks Confluence for real time status updates, read from the system properties below,
 * along with the installed Confluence previews plugin version.
 */
public class StatusRefreshConfigurationProvider implements WebResourceDataProvider
{
    private Map<String, String> values = new HashMap<>();

    private static final String[] propertyNames =
            new String[]{"com.normevio.lockpoint.previewer.pollFrequency", "com.normevio.lockpoint.previewer.pollDisabled"};

    public StatusRefreshConfigurationProvider(PluginVersionService pluginVersionService)
    {
        for (String name : propertyNames)
        {
            String value = System.getProperty(name);
            if (value != null)
                values.put(name, value);
        }
        String previewsVersionString = pluginVersionService.getPluginVersionString("com.atlassian.confluence.plugins.confluence-previews");
        values.put("previews.version", previewsVersionString != null ? previewsVersionString : "");
    }

    @Override
    public Jsonable get()
    {
        return new Jsonable()
        {
            @Override
            public void write(Writer writer) throws IOException
            {
                final Gson gson = new Gson();
                gson.toJson(values, Map.class, new PrintWriter(writer));
            }
        };
    }

}
