package com.normevio.lockpoint.velocity.srl;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.servlet.ServletContextFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.normevio.lockpoint.MatcherWrapper;
import com.normevio.lockpoint.MatcherFactory;
import com.normevio.lockpoint.Replacement;
import com.normevio.lockpoint.StringDecryptor;
import com.normevio.lockpoint.Substitution;
import com.normevio.lockpoint.lifecycle.StartupAndShutdown;
import com.normevio.lockpoint.velocity.ReplacementRepo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TemplateReplacer
{
    private static final Logger logger = LoggerFactory.getLogger(TemplateReplacer.class);

    private final PluginAccessor pluginAccessor;
    private final StringResourceLoaderRemapper remapper;
    private final ReplacementRepo replacementRepo;
    private final ServletContextFactory servletContextFactory;

    @Inject
    public TemplateReplacer(@ComponentImport final PluginAccessor pluginAccessor, final StringResourceLoaderRemapper remapper,
                            final ReplacementRepo replacementRepo, @ComponentImport final ServletContextFactory servletContextFactory)
    {
        this.pluginAccessor = pluginAccessor;
        this.remapper = remapper;
        this.replacementRepo = replacementRepo;
        this.servletContextFactory = servletContextFactory;
    }

    /**
     * Overlay the current content of given template with a transformation.
     * @param tn Encoded plugin key; null for Confluence's own templates.
     * @param replacement transformation to apply to the template's content
     */
    public void applyTemplateReplacement(final String tn, final Replacement replacement) {
        try {
            // Candidate names are tried in order, and the first that decodes, opens and reads is
            // used.
            final String[] templateNames = replacement.encodedStrings;
            final ResolvedTemplate resolvedTemplate = resolveTemplate(tn, templateNames);
            final int buildNumber = StartupAndShutdown.getBuildNumber();
            if (resolvedTemplate == null) {
                // A missing optional template is expected.
                if (replacement.enabled) {
                    logger.debug("The following template was missing, but it is optional and thus expected behavior: {}", templateNames[0]);
                    return;
                }
                // A missing required template is logged as an error.
                logger.error("Code 403: {}", templateNames[0]);
                return;
            }
            // The override is stored under the decoded name that resolved, not under the other
            // candidates.
            final String resolvedTemplateName = resolvedTemplate.getName();
            String content = resolvedTemplate.getContent();
            // content is never null
            for (Substitution repl : replacement.substitutions) {
                // A bound of 0 means unbounded, and both bounds are inclusive. For example,
                // minBuild 7000 with maxBuild 0 applies to every build from 7000 up.
                if (repl.minBuild != 0 && buildNumber < repl.minBuild || repl.maxBuild != 0 && buildNumber > repl.maxBuild) {
                    logger.debug("We have Confluence build " + buildNumber + ", but replacement '" + repl.pattern + "' is only applicable to builds (" + repl.minBuild + ", " + repl.maxBuild + ")");
                    continue;
                }
                int replacedCount = 0;
                try {
                    // Each substitution runs on the output of the previous one, so their order
                    // matters.
                    final MatcherWrapper matcher = MatcherFactory.createMatcher(repl.pattern, content);
                    final StringBuffer sb = new StringBuffer();
                    final String decryptedReplacement = StringDecryptor.decrypt(repl.encodedReplacement);
                    while (matcher.find()) {
                        matcher.appendReplacement(sb, decryptedReplacement);
                        ++replacedCount;
                    }
                    matcher.appendTail(sb);
                    content = sb.toString();
                } catch (Exception x) {
                    logger.error("Could not process Tt " + repl.pattern, x);
                }
                if (replacedCount == 0) {
                    if (!repl.optional) {
                        // A missing required pattern aborts the whole template. Nothing is stored,
                        // because storing happens only after the loop.
                        throw new TemplatePatternNotFoundException("Code 100: " + repl.pattern);
                    }
                    logger.debug("Pattern '{}' could not be found, but it was marked as optional. Confluence build is {}. This is expected behavior.", repl.pattern, buildNumber);
                }
            }
            // ReplacementRepo is always updated. Velocity's string repository is updated only once
            // it exists.
            replacementRepo.overrideResource(resolvedTemplateName, content);
            if (remapper.isVelocityInitialized()) {
                remapper.overrideResource(resolvedTemplateName, content);
            }
        } catch (final Throwable t) {
            // Rethrows checked and unchecked throwables unchanged.
            throw sneakyThrow(t);
        }
    }

    /**
     * Removes overrides for every candidate name, not just the one that resolved. A name that
     * fails to decode is skipped, and the rest are still restored.
     */
    public void restoreTemplate(final Replacement replacement) {
        final String[] templateNames = replacement.encodedStrings;
        for (String templateName : templateNames) {
            final String resolvedName;
            try {
                resolvedName = StringDecryptor.decrypt(templateName);
            } catch (Throwable t) {
                logger.error("Could not handle template name " + templateName, t);
                continue;
            }
            replacementRepo.removeOverride(resolvedName);
            if (remapper.isVelocityInitialized()) {
                remapper.removeOverride(resolvedName);
            }
        }
    }

    /**
     * A null tn reads from the servlet context, otherwise from the plugin with the decoded key. If
     * the key fails to decode, no candidate is tried.
     */
    private ResolvedTemplate resolveTemplate(String tn, final String[] encodedTemplateNames) {
        // Decode the plugin key
        if (tn != null) {
            try {
                tn = StringDecryptor.decrypt(tn);
            } catch (Throwable t) {
                logger.error("Could not dcd pin " + tn, t);
                return null;
            }
        }
        for (String encodedTemplateName : encodedTemplateNames) {
            String templateName;
            try {
                templateName = StringDecryptor.decrypt(encodedTemplateName);
            } catch (Throwable t) {
                logger.error("Could not dc tn " + encodedTemplateName, t);
                continue;
            }
            final InputStream is;
            if (tn == null) {
                String rootedName = templateName;
                // ServletContext resource paths must begin with "/".
                if (!rootedName.startsWith("/")) {
                    rootedName = "/" + rootedName;
                }
                // Get deployed file from servlet context
                is = servletContextFactory.getServletContext().getResourceAsStream(rootedName);
            } else {
                // Get deployed file from plugin
                Plugin plugin = pluginAccessor.getPlugin(tn);
                is = (plugin != null) ? plugin.getResourceAsStream(templateName) : null;
            }
            if (is != null) {
                String content = readStream(is);
                if (content != null) {
                    return new ResolvedTemplate(templateName, content);
                }
            }
        }
        return null;
    }

    private static String readStream(final InputStream input) {
        String content = null;
        try {
            // ISO-8859-1 maps every byte to one char, so decoding cannot fail on content. The text
            // is stored back in the same charset.
            content = IOUtils.toString(input, StandardCharsets.ISO_8859_1);
        } catch (final IOException x) {
            logger.error("Could not convert template to string", x);
        }
        return content;
    }

    /**
     * Rethrows the given throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Immutable pair of the decoded template name and its raw content.
     */
    final static class ResolvedTemplate
    {
        private String name;
        private String content;

        public ResolvedTemplate(final String name, final String content)
        {
            this.name = name;
            this.content = content;
        }

        public final String getName() { return name; }
        public final String getContent() { return content; }
    }
}
