/*
 * Gson-mapped price message from the server, with a code, a title and text, which can be converted
 * to and from JSON.
 */
package com.alsaro;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PriceMessage implements Serializable {
    @SerializedName("msgcode")
    public final String msgcode;
    @SerializedName("title")
    public final String title;
    @SerializedName("message")
    public final String message;

    /**
     * Gson uses this no-argument constructor when one exists, so keys missing from the JSON leave
     * their fields as empty strings rather than null.
     */
    private PriceMessage(){
        msgcode = "";
        title = "";
        message = "";
    }

    public static PriceMessage fromJson(String json){
        return new Gson().fromJson(json, PriceMessage.class);
    }

    public String toJson(){
        return new Gson().toJson(this);
    }
}
