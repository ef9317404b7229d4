/*
 * Represents one attachment on a page whose check-out state is held in space-scoped Bandana
 * storage under a key derived from the page id and file name. Instances are built only through
 * loadFromBandana, which getCheckedOutInSpace calls for every Bandana key of a space. Each state
 * getter rereads the Bandana record on every call and returns nothing while Lockpoint is disabled
 * for the space. Instances sort by file name.
 */
package com.normevio.lockpoint;

import com.obrono.plugins.lockpoint.model.AttachmentBandanaData;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.spaces.Space;
import com.normevio.lockpoint.bandana.LockpointBandanaManager;
import com.normevio.lockpoint.services.LockpointAttachmentService;
import com.normevio.lockpoint.services.LockpointContentService;
import com.normevio.lockpoint.settings.SpaceAttributesManager;
import com.normevio.lockpoint.util.LockpointPluginContainerManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckedOutAttachment implements Comparable {
	
	private LockpointAttachmentService attachmentService;
	private ContentEntityObject entity;
	private String filename;
	private Attachment attachment;
	private Space space;
	private LockpointBandanaManager bandanaManager;
	private SpaceAttributesManager spaceAttributesManager;
	private String attachmentKey;
	private static final Logger log = LoggerFactory.getLogger(CheckedOutAttachment.class);
	
	private CheckedOutAttachment(ContentEntityObject entity, String filename) {
		
		try (final ProfilingSpan s = Profiler.start("IntAttDao#new-b")) {
			// Components are loaded first because loadAttachment needs attachmentService, and
			// initSpaceAndKey needs the entity and file name that loadAttachment stores.
			this.loadComponents();
			this.loadAttachment(entity, filename);
			this.initSpaceAndKey();
		}
	}
	
	private void loadComponents() {
		try (final ProfilingSpan s = Profiler.start("IntAttDao#doConstruct1")) {
			final LockpointPluginContainerManager container = LockpointPluginContainerManager.getInstance();
			
			this.attachmentService  = container.getComponent(LockpointAttachmentService.class);
			this.bandanaManager        = container.getComponent("lockpointBandanaManager", LockpointBandanaManager.class);
			this.spaceAttributesManager = container.getComponent("spaceAttributesManager", SpaceAttributesManager.class);
		}
	}
	
	private void loadAttachment(ContentEntityObject entity, String filename) {
		try (final ProfilingSpan s = Profiler.start("IntAttDao#doConstruct2a")) {
			if (entity == null || filename == null) {
				throw new IllegalArgumentException("PageCEO and filename must both be non-null");
			}
			
			this.entity = entity;
			this.filename = filename;
			// The attachment can be null when the container has no file of that name;
			// getCheckedOutInSpace leaves such entries out.
			this.attachment = this.attachmentService.getAttachmentByFilename(entity, filename);
			
			if (this.attachment != null) {
				this.attachment.getId();
			}
		}
	}
	
	private void initSpaceAndKey() {
		// The cast requires the entity to be an AbstractPage; any other content type throws
		// ClassCastException here.
		this.space = ((AbstractPage)this.entity).getSpace();
		this.attachmentKey = buildAttachmentKey(this.entity.getId(), this.filename);
	}
	
	/**
	 * The key is the checkout-data namespace, a colon, and the HexEncoder form of the SHA-1 of
	 * "pageId:lowercased file name" in UTF-8. For page 123 and "Report.DOCX" the digested text is
	 * "123:report.docx", so names differing only in case share one key. Any exception is logged
	 * and gives null.
	 */
	private static String buildAttachmentKey(long pageId, String filename) {
		try (final ProfilingSpan s = Profiler.start("IntAttDao#constructAttachmentKey")) {
			String digest = "";
			
			try {
				final String toDigest = Long.valueOf(pageId).toString() + ":" + filename.toLowerCase();
				
				final MessageDigest md = MessageDigest.getInstance("SHA1");
				final byte[] encodedHash = md.digest(toDigest.getBytes(StandardCharsets.UTF_8));
				digest = new String(HexEncoder.encode(encodedHash));
			}
			catch (Exception e) {
				log.error("Caught exception: " + e);
				return null;
			}

			return "com.obrono.plugins.lockpoint.checkout-data" + ":" + digest;
		}
	}
	public final Attachment getAttachment() {
		return this.attachment;
	}
	
	private String getFilename() {
		return this.filename;
	}
	
	public String toString() {
		return "AA[" + this.entity.getId() + ", " + this.filename + "]";
	}
	
	/**
	 * Checked out means Lockpoint is enabled for the space and the Bandana record names a user.
	 */
	private boolean isCheckedOut() {
		if (this.isLockpointEnabled() && this.getCheckedOutUsername() != null) {
			return true;
		}
		else {
			return false;
		}
	}

	public final boolean isCheckedOutWebDav() {
		final AttachmentBandanaData a = this.getBandanaData();
		// Also requires the Bandana record's WebDAV check-out flag to be set.
		if (this.isLockpointEnabled() && (a != null) && a.getCheckedOutWebDav()) {
			return true;
		}
		else {
			return false;
		}
	}

	public final String getCheckedOutUsername() {
		final AttachmentBandanaData a = this.getBandanaData();
		if (this.isLockpointEnabled() && (a != null)) {
			return a.getCheckedOutUsername();
		}
		else {
			return null;
		}
	}
	
	private AttachmentBandanaData getBandanaData() {
		try (final ProfilingSpan s = Profiler.start("IntAttDao#getBandanaObject")) {
			// Read fresh on each call, with no caching, so results follow the current stored
			// state.
			return this.bandanaManager.get(this.space, this.attachmentKey, AttachmentBandanaData.class);
		}
	}
	
	private static CheckedOutAttachment loadFromBandana(final LockpointBandanaManager bandanaManager, final Space space, final LockpointContentService contentService, final String key) {
		// Keys outside the checkout-data namespace belong to other data stored in the same space
		// and are ignored.
		if (key.startsWith("com.obrono.plugins.lockpoint.checkout-data") == false) {
			return null;
		}
		
		AttachmentBandanaData bandanaObject;
		
		try {
			bandanaObject = bandanaManager.get(space, key, AttachmentBandanaData.class);
		}
		catch (Exception e) {
			log.warn("Could not extract Bandana data for key " + key + " of space " + space + ": " + e.getMessage());
			return null;
		}
		
		// Records lacking a page id or file name cannot be resolved; they are skipped but left in
		// storage.
		if (bandanaObject == null 
				|| bandanaObject.getPageID() == 0 
				|| bandanaObject.getFileName() == null 
				|| bandanaObject.getFileName().length() == 0) {
			return null;
		}
		
		CheckedOutAttachment a;
		
		try {
			final ContentEntityObject entity = contentService.getAbstractPageById(bandanaObject.getPageID());
			a = new CheckedOutAttachment(entity, bandanaObject.getFileName());
		}
		catch (IllegalArgumentException e) {
			log.warn("Could not retrieve attachment data for file " + bandanaObject.getFileName() + " on page " + String.valueOf(bandanaObject.getPageID()) + 
					" of space " + space.getKey() + ": " + e.getMessage());
			bandanaManager.remove(space, key);
			a = null;
		}

		return a;
	}
	
	public static List<CheckedOutAttachment> getCheckedOutInSpace(final Space space) {
		final List<CheckedOutAttachment> result = new ArrayList<CheckedOutAttachment>();
		
		if (!isSpaceLockpointEnabled(space)) {
			return result;
		}
		
		final LockpointPluginContainerManager container = LockpointPluginContainerManager.getInstance();
		final LockpointContentService contentService  = container.getComponent(LockpointContentService.class);
		final LockpointBandanaManager bandanaManager = container.getComponent("lockpointBandanaManager", LockpointBandanaManager.class);
		
		// Go through all bandana keys of this space
		@SuppressWarnings("unchecked")
		final Iterable<String> allBandanaKeys = bandanaManager.getKeys(space);
		
		for (final String bandanaKey : allBandanaKeys) {
			// Try to find attachment data from a Bandana key
			final CheckedOutAttachment data = loadFromBandana(bandanaManager, space, contentService, bandanaKey);
			// Keeps only entries that resolved, are still checked out and still point at an
			// existing attachment.
			if (data != null && data.isCheckedOut() && data.getAttachment() != null) {
				result.add(data);
			}
		}
		
		return result;
	}
	
	private int compareByFilename(CheckedOutAttachment other) {
		return this.getFilename().compareTo(other.getFilename());
	}
	
	public final Date getCheckedOutDate() {
		final AttachmentBandanaData a = this.getBandanaData();
		if (this.isLockpointEnabled() && (a != null)) {
			return new Date(a.getCheckedOutDate());
		}
		else {
			return null;
		}
	}
	
	/**
	 * A null space counts as disabled without asking the settings manager.
	 */
	private Boolean isLockpointEnabled() {
		return (this.space != null) && this.spaceAttributesManager.isLockpointEnabledInSpace(this.space);
	}
	
	/**
	 * Static form for use before any instance exists, looking the settings manager up on each
	 * call.
	 */
	private static Boolean isSpaceLockpointEnabled(final Space space) {
		final LockpointPluginContainerManager container = LockpointPluginContainerManager.getInstance();
		final SpaceAttributesManager spaceAttributesManager = container.getComponent("spaceAttributesManager", SpaceAttributesManager.class);
		
		return (space != null) && spaceAttributesManager.isLockpointEnabledInSpace(space);
	}
	
	/**
	 * Sorts based on the filename.
	 * 
	 * @see #compareByFilename(CheckedOutAttachment)
	 */
	public int compareTo(Object obj) {
		// Any object that is not a CheckedOutAttachment throws ClassCastException; file names are
		// never null because loadAttachment rejects a null name.
		return this.compareByFilename((CheckedOutAttachment)obj);
	}
}
