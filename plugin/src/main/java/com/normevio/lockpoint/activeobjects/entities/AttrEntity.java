/*
 * Active Objects entity for table LPATTR, holding a space id, a type string and separate boolean,
 * long and string value columns; @Preload("*") loads every column whenever rows are fetched.
 */
package com.normevio.lockpoint.activeobjects.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Table;

@Table("LPATTR")
@Preload("*")
public interface AttrEntity extends Entity {
    /**
     * Indexed because rows are looked up by space.
     */
    @Indexed
    public Long getSpaceId();

    @Indexed
    public void setSpaceId(Long spaceId);

    public String getType();

    public void setType(String type);

    public boolean getBoolValue();

    public void setBoolValue(Boolean value);

    public long getLongValue();

    public void setLongValue(Long value);

    public String getStringValue();

    public void setStringValue(String value);
}
