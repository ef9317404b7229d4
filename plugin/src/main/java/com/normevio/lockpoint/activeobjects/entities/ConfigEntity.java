/*
 * Active Objects entity for table LPCONFIG; each row pairs a type string with a boolean value, and
 * @Preload("*") fetches both columns.
 */
package com.normevio.lockpoint.activeobjects.entities;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Table("LPCONFIG")
@Preload("*")
public interface ConfigEntity extends Entity {
    public String getType();

    public void setType(String type);

    public boolean getBoolValue();

    public void setBoolValue(Boolean value);
}
