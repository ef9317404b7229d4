/*
 * Active Objects entity for table LPPERM; each row holds an indexed space id, a type string and a
 * string value, all preloaded on fetch.
 */
package com.normevio.lockpoint.activeobjects.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("LPPERM")
@Preload("*")
public interface PermissionEntity extends Entity {
    @Indexed
    public Long getSpaceId();

    @Indexed
    public void setSpaceId(Long spaceId);

    public String getType();

    public void setType(String type);

    public String getValue();

    public void setValue(String permitted);
}
