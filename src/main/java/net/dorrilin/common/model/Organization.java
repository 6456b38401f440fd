/*
 * Maps an organization to a row of the Organization table, with an ORMLite-generated key and a
 * name column.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * Model class for an organization that batches are sent for
 */
@DatabaseTable(tableName = "Organization")
public class Organization implements Serializable {

    /**
     * Stays null until ORMLite inserts the row and fills it in.
     */
    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer id;
    @DatabaseField
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
