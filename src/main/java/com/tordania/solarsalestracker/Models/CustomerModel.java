/*
 * Holds one customer's name, title, email, phone numbers and a primary flag as a Realm-stored
 * object. The full constructor fills every field through the setters. The empty constructor leaves
 * the strings null and isPrimary false. getFullName is the only member that combines fields; every
 * other getter or setter reads or writes a single field.
 */
package com.tordania.solarsalestracker.Models;

import io.realm.RealmObject;

public class CustomerModel extends RealmObject {
    String customerID;
    String firstName;
    String lastName;
    String title;
    String email;
    String homePhone;
    String workPhone;
    String workExt;
    String cellPhone;
    boolean isPrimary;

    /**
     * Realm needs a no-argument constructor to create instances, and fields keep their Java
     * defaults until a setter runs.
     */
    public CustomerModel() {}

    /**
     * Arguments map in order to id, first and last name, title, email, home phone, work phone,
     * work extension, cell phone and primary flag, and each is stored as given with no checks.
     */
    public CustomerModel(String id, String fname, String lname, String title,
                         String email, String hPhone, String wPhone, String wExt,
                         String cPhone, boolean isPrimary) {
        setCustomerID(id);
        setFirstName(fname);
        setLastName(lname);
        setTitle(title);
        setEmail(email);
        setHomePhone(hPhone);
        setWorkPhone(wPhone);
        setWorkExt(wExt);
        setCellPhone(cPhone);
        setPrimary(isPrimary);
    }

    public String getCustomerID(){
        return customerID;
    }

    public void setCustomerID(String custID) { this.customerID = custID; }

    public String getFirstName(){
        return firstName;
    }

    public void setFirstName(String fname){this.firstName=fname;}

    public String getLastName(){
        return lastName;
    }

    public void setLastName(String lname){this.lastName=lname;}

    /**
     * Joins the two names with one space and no trimming, so "Ann" and "Lee" give "Ann Lee", and
     * an unset name prints as "null".
     */
    public String getFullName(){ return this.firstName + " " + this.lastName; }

    public String getTitle(){
        return title;
    }

    public void setTitle(String title){this.title=title;}

    public String getEmail(){
        return email;
    }

    public void setEmail(String email){this.email=email;}

    public String getHomePhone(){
        return homePhone;
    }

    public void setHomePhone(String home){this.homePhone=home;}

    public String getWorkPhone(){
        return workPhone;
    }

    public void setWorkPhone(String workPhone){this.workPhone=workPhone;}

    public String getWorkExt(){
        return workExt;
    }

    public void setWorkExt(String workExt){this.workExt=workExt;}

    public String getCellPhone(){
        return cellPhone;
    }

    public void setCellPhone(String cellPhone){this.cellPhone=cellPhone;}

    public boolean isPrimary() {
        return this.isPrimary;
    }

    public void setPrimary(boolean isPrimary) {this.isPrimary = isPrimary;}
}
