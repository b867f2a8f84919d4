package com.tordania.solarsalestracker.Models;

/**
 * One row of the pin-status spinner: the status name and the name of its drawable.
 */
public class PinStatusSpinnerModel {
    private String status;
    private String image;

    /**
     * Both fields are set only here, and there are no setters.
     */
    public PinStatusSpinnerModel(String status, String image) {
        this.status = status;
        this.image = image;
    }

    public String getStatus() {
        return status;
    }

    public String getImage() {
        return image;
    }
}
