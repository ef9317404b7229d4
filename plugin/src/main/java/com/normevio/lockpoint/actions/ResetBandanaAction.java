/*
 * Deletes stored settings whose keys contain either the lockpoint or the licensing key fragment.
 * Keys are listed and removed with a null context, and every other key is left alone.
 */
package com.normevio.lockpoint.actions;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.normevio.lockpoint.bandana.LockpointBandanaManager;

public class ResetBandanaAction extends ConfluenceActionSupport {
    
    LockpointBandanaManager lockpointBandanaManager;
    
    public void setLockpointBandanaManager(LockpointBandanaManager lockpointBandanaManager) {
        this.lockpointBandanaManager = lockpointBandanaManager;
    }
    
    public String doDefault() {
        new ConfluenceBandanaContext();
        
        // The match is a substring test, so a key containing either fragment anywhere is removed.
        for (String key : lockpointBandanaManager.getKeys(null)) {
            if (key.contains("com.obrono.plugins.lockpoint") || key.contains("com.obrono.plugins.licensing")) {
                lockpointBandanaManager.remove(null, key);
            }
        }
        
        return SUCCESS;
    }
    
}
