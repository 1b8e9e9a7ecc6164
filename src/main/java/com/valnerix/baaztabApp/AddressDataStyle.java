/*
 * Mutable holder for one address's id, name, phone and text, all strings with unchecked accessors,
 * so a field stays null until set; GetAddressRequest hands a list of these to its callback.
 */
package com.valnerix.baaztabApp;

public class AddressDataStyle {
    private String id;
    private String name;
    private String phone;
    private String text;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
