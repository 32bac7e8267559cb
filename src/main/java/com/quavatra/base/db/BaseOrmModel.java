package com.quavatra.base.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * Base of the local tables: the generated row id and the id of the row's cloud copy.
 */
public class BaseOrmModel implements Serializable {

    @DatabaseField(generatedId = true, columnName = "_id")
    public int _id;

    @DatabaseField
    public String objectId;
}
