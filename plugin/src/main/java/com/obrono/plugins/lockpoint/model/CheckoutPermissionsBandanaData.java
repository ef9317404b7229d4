/*
 * Serializable holder for two string collections, users and groups, together with a constant
 * storage key. Both constructors store HashSets, so duplicates collapse. The setters instead keep
 * the caller's List as given, so afterwards the collection may hold duplicates and stays shared
 * with the caller.
 */
package com.obrono.plugins.lockpoint.model;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class CheckoutPermissionsBandanaData implements Serializable
{
    static final long serialVersionUID = -6279069235890996346L;
    /**
     * Static, so it is not part of the serialized form; transient has no effect on a static field.
     */
    public static final transient String CHECKOUT_SPACE_PERMISSIONS_KEY = "com.obrono.plugins.lockpoint.spacepermissions";

    // A set of users and a set of groups
    private Collection< String >   users;
    private Collection< String >   groups;

    public CheckoutPermissionsBandanaData()
    {
        users = new HashSet<String>();
        groups = new HashSet<String>();
    }

    public CheckoutPermissionsBandanaData( Collection< String > users, Collection< String > groups ) {
        // Copies the arguments, so later changes to them are not seen here; a null argument makes
        // the HashSet constructor throw NullPointerException.
        this.users = new HashSet<String>( users );        
        this.groups = new HashSet<String>( groups );        
    }

    public Collection<String> getUsers()
    {
		return users;
	}

	public void setUsers(List<String> users) {
        // Stores the reference without copying.
        this.users = users;
    }

    public Collection<String> getGroups()
    {
		return groups;
	}

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }
}
