/*
 * Realm model of an appointment that links closer, scheduler, user, account, customer and lead
 * ids, with details and times. The start and end times are strings, while created and the event
 * date are Dates. The full constructor gives the object a new primary key by querying the default
 * Realm, so Realm must already be set up when it runs. The no-arg constructor, which Realm needs
 * to build objects, leaves the id at 0. The other setters store values as given, with no checks.
 */
package com.tordania.solarsalestracker.RealmModels;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Appointment extends RealmObject {
    @PrimaryKey
    private int appointmentId;

    private int closerId;
    private int schedulerId;
    private int userId;
    private int accountId;
    private int customerId;
    private int leadId;
    /**
     * appointmentType and appointmentTypeId are separate ints, and nothing in this class ties one
     * to the other.
     */
    private int appointmentType;
    private int appointmentTypeId;
    private Date created;
    private String details;
    /**
     * Stored as given; this class neither parses nor compares start and end.
     */
    private String start;
    private String end;
    private Date eventDate;
    /**
     * Passed in by the caller and not derived here from start or end.
     */
    private String appointmentTimeForList;

    public Appointment() {
    }

    public Appointment(int closerId, int schedulerId, int userId, int accountId, int customerId, int leadId, int appointmentType, int appointmentTypeId, String details, String start, String end, String appointmentTimeForList, Date created, Date eventDate) {
        // The id is set first, by a Realm query, before the plain field assignments.
        setAppointmentId();
        setCloserId(closerId);
        setSchedulerId(schedulerId);
        setUserId(userId);
        setAccountId(accountId);
        setCustomerId(customerId);
        setLeadId(leadId);
        setAppointmentType(appointmentType);
        setAppointmentTypeId(appointmentTypeId);
        setCreated(created);
        setDetails(details);
        setStart(start);
        setEnd(end);
        setEventDate(eventDate);
        setAppointmentTimeForList(appointmentTimeForList);
    }

    public int getAppointmentId() {
        return appointmentId;
    }

    // Next id is the current maximum plus one; max() yields null on an empty table
    public void setAppointmentId() {
        // Opens its own default instance and closes it below, so it does not depend on the
        // caller's instance.
        Realm realm = Realm.getDefaultInstance();
        int id;
        try {
            // A current maximum of 41 gives 42, and an empty table gives 0.
            id = realm.where(Appointment.class).max("appointmentId").intValue()+1;
        } catch (NullPointerException e) { id = 0; }
        this.appointmentId = id;
        realm.close();
    }

    public int getCloserId() {
        return closerId;
    }

    public void setCloserId(int closerId) {
        this.closerId = closerId;
    }

    public int getSchedulerId() {
        return schedulerId;
    }

    public void setSchedulerId(int schedulerId) {
        this.schedulerId = schedulerId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getCustomerId() {
        return customerId;
    }

    public void setCustomerId(int customerId) {
        this.customerId = customerId;
    }

    public int getLeadId() {
        return leadId;
    }

    public void setLeadId(int leadId) {
        this.leadId = leadId;
    }

    public int getAppointmentType() {
        return appointmentType;
    }

    public void setAppointmentType(int appointmentType) {
        this.appointmentType = appointmentType;
    }

    public int getAppointmentTypeId() {
        return appointmentTypeId;
    }

    public void setAppointmentTypeId(int appointmentTypeId) {
        this.appointmentTypeId = appointmentTypeId;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getStart() {
        return start;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public String getEnd() {
        return end;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public String getAppointmentTimeForList() {
        return appointmentTimeForList;
    }

    public void setAppointmentTimeForList(String appointmentTimeForList) {
        this.appointmentTimeForList = appointmentTimeForList;
    }
}
