/*
 * Mutable holder for one gallery picture: an int id that stays 0 until set, plus title,
 * description and image URL strings, with unchecked accessors; GetGalleryRequest hands a list of
 * these to its callback.
 */
package com.valnerix.baaztabApp;

public class GalleryDataStyle {
    private int id;
    private String title;
    private String desc;
    private String imageUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
