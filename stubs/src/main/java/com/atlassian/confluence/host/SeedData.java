/* Stand-in for the Confluence host, written for the Lockpoint plug-in from its calls alone. */
package com.atlassian.confluence.host;

import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Reads the seed data file (users, spaces with their edit and view groups, pages, attachments,
 * other installed plug-ins) into the host's content services and plug-in accessor.
 */
public final class SeedData {
    private SeedData() {
    }

    public static void load(String resource, SeedUserAccessor users, SeedPermissionManager permissions,
                            MemorySpaceManager spaces, MemoryPageManager pages, MemoryAttachmentManager attachments,
                            MemoryPluginAccessor plugins) throws IOException {
        Properties seed = new Properties();
        try (InputStream in = SeedData.class.getClassLoader().getResourceAsStream(resource)) {
            seed.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        for (String name : seed.stringPropertyNames()) {
            String[] value = fields(seed.getProperty(name));
            String id = name.substring(name.indexOf('.') + 1);
            if (name.startsWith("user.")) {
                users.add(new SeedUser(id, value[0], value[1], value[2], list(value[3])));
            } else if (name.startsWith("space.")) {
                spaces.add(new Space(Long.parseLong(value[0]), id, value[1]));
                permissions.setSpaceGroups(id, list(value[2]), list(value[3]));
            } else if (name.startsWith("plugin.")) {
                plugins.install(new SeedPlugin(id, value[0]));
                if (value[1].equals("enabled")) {
                    plugins.enable(id);
                }
            }
        }
        for (String name : seed.stringPropertyNames()) {
            if (name.startsWith("page.")) {
                String[] value = fields(seed.getProperty(name));
                Page page = new Page();
                page.setId(Long.parseLong(name.substring(5)));
                page.setSpace(spaces.getAllSpaces().stream().filter(s -> s.getKey().equals(value[0])).findFirst().orElseThrow());
                page.setTitle(value[1]);
                pages.add(page);
            }
        }
        for (String name : seed.stringPropertyNames()) {
            if (name.startsWith("attachment.")) {
                String[] value = fields(seed.getProperty(name));
                Page page = (Page) pages.getAbstractPage(Long.parseLong(value[0]));
                Attachment attachment = new Attachment();
                attachment.setId(Long.parseLong(name.substring(11)));
                attachment.setFileName(value[1]);
                attachment.setContainer(page);
                attachment.setSpace(page.getSpace());
                attachment.setCreator(users.getUserByName(value[2]));
                attachments.saveAttachment(attachment, null,
                        new ByteArrayInputStream(value[3].getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    private static String[] fields(String value) {
        return Arrays.stream(value.split(",", -1)).map(String::trim).toArray(String[]::new);
    }

    private static List<String> list(String value) {
        return Arrays.stream(value.split(";")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }
}
