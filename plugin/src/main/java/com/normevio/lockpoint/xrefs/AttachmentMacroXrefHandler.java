/*
 * Declares the feature tied to the plugin keyed confluence.extra.attachments, so PluginXrefManager
 * applies its changes at startup or on that plugin's enable event; it lists no web links to hide.
 */
package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.ConfluenceKeyProvider;
import com.normevio.lockpoint.PluginFeature;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class AttachmentMacroXrefHandler extends PluginFeature {
	
	@Inject
	public AttachmentMacroXrefHandler() {
		super( new ConfluenceKeyProvider());
	}
	
	@Override
	public List<String> getLinksToHideWhenEnabled() {
		return Collections.emptyList();
	}
	@Override
	public String getKey() {
		return "confluence.extra.attachments";
	}
}
