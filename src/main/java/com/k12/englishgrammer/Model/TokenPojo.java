package com.k12.englishgrammer.Model;

/**
 * The body of the login token, as Gson reads it from JWTUtils.getBody().
 */
public class TokenPojo {
    private int id;
    private String mobileNumber;
    private String name;
    private String image;

    public int getId() {
        return id;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
