/*
 * Plain holder for a coupon category; categories form a tree in which each parentId holds the id
 * of another Category.
 */
package com.velrero.ecardflow.dto;

import java.io.Serializable;

/**
 * A coupon category. A top-level category has a null parentId.
 */
public class Category implements Serializable {

    private String id;
    private String name;
    private String parentId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }
}
