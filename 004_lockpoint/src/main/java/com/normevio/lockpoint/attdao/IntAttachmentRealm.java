/*
 * Two constants, CONFLUENCE and WEBDAV, for an attachment's realm.
 */
package com.normevio.lockpoint.attdao;

public enum IntAttachmentRealm
{
	CONFLUENCE,
	WEBDAV;
}
