/*
 * Holds the values of one ringtone setting as plain fields with a getter and setter for each. It
 * implements Serializable, so an instance can be written out with Java serialization when all of
 * its field values are set.
 */
package com.evdanor.auxiliummobilesolutions.models;

import java.io.Serializable;

public class RingtoneSetting implements Serializable {
    /**
     * Fields are package-private, so classes in this package can read and write them directly
     * without the accessors.
     */
    String user_id;
    String phrase;
    String uid;
    /**
     * Unset int fields read as 0 and unset String fields read as null.
     */
    int status;
    String id;
    String ringtone_path;
    String phone;
    String audio_path;
    String title;
    int volume;
    /**
     * The mute flag is stored as an int rather than a boolean, and any int value is accepted.
     */
    int is_mute;

    public String getAudio_path() {
        return audio_path;
    }

    public String getId() {
        return id;
    }

    public int getIs_mute() {
        return is_mute;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhrase() {
        return phrase;
    }

    public String getRingtone_path() {
        return ringtone_path;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getUid() {
        return uid;
    }

    public String getUser_id() {
        return user_id;
    }

    public int getVolume() {
        return volume;
    }

    public void setAudio_path(String audio_path) {
        this.audio_path = audio_path;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIs_mute(int is_mute) {
        this.is_mute = is_mute;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhrase(String phrase) {
        this.phrase = phrase;
    }

    public void setRingtone_path(String ringtone_path) {
        this.ringtone_path = ringtone_path;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    /**
     * The value is stored as given, with no clamping; for example, -5 or 500 is kept unchanged.
     */
    public void setVolume(int volume) {
        this.volume = volume;
    }
}
