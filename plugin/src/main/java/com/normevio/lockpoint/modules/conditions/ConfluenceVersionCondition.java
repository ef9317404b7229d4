/*
 * Shows or hides a web item by comparing the running Confluence version with the "version" init
 * parameter once, in init, and returning that stored result from shouldDisplay for every context.
 */
package com.normevio.lockpoint.modules.conditions;

import com.atlassian.plugin.web.Condition;
import com.normevio.lockpoint.util.ConfluenceVersionTester;

import javax.inject.Inject;

import java.util.Map;

public class ConfluenceVersionCondition implements Condition
{
	private final ConfluenceVersionTester versionTester;

	private boolean versionMatches;

	@Inject
	public ConfluenceVersionCondition(ConfluenceVersionTester versionTester)
	{
		this.versionTester = versionTester;
		// Keeps the item hidden if shouldDisplay runs before init.
		this.versionMatches = false;    // until proven otherwise
	}

	@Override
	public void init(Map<String, String> params)
	{
		String minimumVersion = params.get("version");
		this.versionMatches = this.versionTester.isGreaterOrEqualTo(minimumVersion);
	}

	@Override
	public boolean shouldDisplay(Map<String, Object> context)
	{
		return this.versionMatches;
	}
}
