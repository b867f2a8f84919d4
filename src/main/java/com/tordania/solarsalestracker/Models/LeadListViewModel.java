/*
 * Holds the text shown for one entry in the lead list as a Realm object: name, address, three
 * phone numbers and email. The constructor sets every field to an empty string, so the getters and
 * toString return "" rather than null unless a setter later stores null.
 */
package com.tordania.solarsalestracker.Models;

import io.realm.RealmObject;

/**
 * ViewModel of individual element to display in the lead list view.
 */

public class LeadListViewModel extends RealmObject {
    private String name;
    private String address;
    private String homePhoneNum;
    private String workPhoneNum;
    private String cellPhoneNum;
    private String email;

    public LeadListViewModel(){
        setName("");
        setAddress("");
        setHomePhoneNum("");
        setWorkPhoneNum("");
        setCellPhoneNum("");
        setEmail("");
    }

    // Setters
    public void setName(String name){
        this.name=name;
    }

    public void setAddress(String address){
        this.address=address;
    }

    public void setHomePhoneNum(String homePhoneNum){
        this.homePhoneNum=homePhoneNum;
    }

    public void setWorkPhoneNum(String workPhonenum){this.workPhoneNum=workPhonenum;}

    public void setCellPhoneNum(String cellPhonenum){this.cellPhoneNum=cellPhonenum;}

    public void setEmail(String email){
        this.email=email;
    }

    // Getters
    public String getName(){
        return name;
    }

    public String getAddress(){
        return address;
    }

    public String getHomePhoneNum(){
        return homePhoneNum;
    }

    public String getWorkPhoneNum() { return workPhoneNum; }

    public String getCellPhoneNum() { return cellPhoneNum; }

    public String getEmail(){
        return email;
    }

    /**
     * Joins all six fields in declaration order with single spaces, so a freshly constructed model
     * gives five spaces, and any null field prints as "null".
     */
    @Override
    public String toString(){ return name + " " + address + " " +
                                homePhoneNum + " " + workPhoneNum + " " +
                                cellPhoneNum + " " + email;
    }
}
