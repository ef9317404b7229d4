/*
 * Ties a feature to the plugin whose key getKey returns, so PluginXrefManager applies its changes
 * at startup or on that plugin's enable event, and lists one edit-link web item key to hide while
 * it is enabled.
 */
package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.PluginFeature;
import com.normevio.lockpoint.SecondaryReplacements;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class GliffyXrefHandler extends PluginFeature {

	public GliffyXrefHandler() {
		super(new SecondaryReplacements());
	}
	
	@Override
	public String getKey() {
		return "com.gliffy.integration.confluence";
	}
	
	@Override
	public List<String> getLinksToHideWhenEnabled() {
		return Collections.singletonList("com.gliffy.integration.confluence:gliffy-attachment-edit-link-html5");
	}
}
