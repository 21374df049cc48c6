/*
 * Holds one card's data for the screens, the sharing commands and the sync code. Every field is a
 * plain property with no checks. The only defaults are id at -1 and type at 0, so a new Card
 * counts as the user's own card until type is set. It is Serializable with no declared
 * serialVersionUID, so the stream id is computed from the class's shape, and adding or removing
 * fields makes earlier serialized copies unreadable.
 */
package com.velrero.ecardflow.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * A business card as the app keeps it: the local row id, the Parse objectId, the contact fields,
 * the picture and logo bytes and the sync timestamps.
 */
public class Card implements Serializable {

    /** Local row id; -1 until the card is stored. */
    private int id = -1;
    private String objectId;
    private String name;
    private String company;
    private String address;
    private String email;
    private String phone;
    private String profession;
    private String role;
    private String template;
    private String webSite;
    private String facebook;
    private String twitter;
    private String status;
    private String owner;
    /** 0 for the user's own card, 1 for a received one. */
    private int type;
    /**
     * The getters and setters pass the same byte arrays, not copies, so a change to an array also
     * changes the card.
     */
    private byte[] picture;
    private byte[] logo;
    private Date updateAt;
    private Date lastUpdateAt;
    private Date createdAt;
    private String updatedBy;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getProfession() {
        return profession;
    }

    public void setProfession(String profession) {
        this.profession = profession;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getTwitter() {
        return twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte[] getPicture() {
        return picture;
    }

    public void setPicture(byte[] picture) {
        this.picture = picture;
    }

    public byte[] getLogo() {
        return logo;
    }

    public void setLogo(byte[] logo) {
        this.logo = logo;
    }

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    public void setLastUpdateAt(Date lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }
}
