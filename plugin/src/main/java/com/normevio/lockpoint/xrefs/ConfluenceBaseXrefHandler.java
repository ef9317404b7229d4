/*
 * Declares a feature tied to no other plugin. isAlwaysEnabled makes PluginXrefManager apply its
 * changes at every startup and its disable changes at shutdown, while its null key matches no
 * enable or disable event.
 */
package com.normevio.lockpoint.xrefs;

import com.normevio.lockpoint.PluginFeature;
import com.normevio.lockpoint.BuiltInReplacements;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ConfluenceBaseXrefHandler extends PluginFeature {

	@Inject
	public ConfluenceBaseXrefHandler() {
		super(new BuiltInReplacements());
	}
	
	@Override
	public List<String> getLinksToHideWhenEnabled() {
		return Collections.emptyList();
	}

	@Override
	public String getKey() {
		return null;
	}

	@Override
	public boolean isAlwaysEnabled() {
		return true;
	}
}
