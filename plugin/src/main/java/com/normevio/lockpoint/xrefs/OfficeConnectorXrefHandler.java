/*
 * Ties a feature to the plugin whose key getKey returns, so PluginXrefManager applies its enable
 * changes at startup or on that plugin's enable event, and its disable changes on that plugin's
 * disable event or at shutdown.
 */
package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.PluginFeature;
import com.normevio.lockpoint.TertiaryReplacements;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class OfficeConnectorXrefHandler extends PluginFeature {

	public OfficeConnectorXrefHandler() {
		super( new TertiaryReplacements());
	}
	
	@Override
	public String getKey() {
		return "com.atlassian.confluence.extra.officeconnector";
	}
	
	@Override
	public List<String> getLinksToHideWhenEnabled() {
		// Both entries are web item keys of the form pluginKey:itemKey, and they share the prefix
		// that getKey returns.
		return Arrays.asList("com.atlassian.confluence.extra.officeconnector:editattachmentinworditempathauth", 
				"com.atlassian.confluence.extra.officeconnector:editattachmentinworditem");
	}
}
