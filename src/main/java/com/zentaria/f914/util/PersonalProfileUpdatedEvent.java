/*
 * Immutable value carrying a profile change: a new avatar path, a new nickname, or both. Each
 * factory method fills one field and leaves the other null, so a receiver can tell which part
 * changed by testing for null.
 */
package com.zentaria.f914.util;

/**
 * Event for personal profile update notifications
 */
public class PersonalProfileUpdatedEvent {
    private final String newAvatar;
    private final String newNickname;
    
    /**
     * No checks are made here; either value may be null, and both may be set.
     */
    public PersonalProfileUpdatedEvent(String newAvatar, String newNickname) {
        this.newAvatar = newAvatar;
        this.newNickname = newNickname;
    }
    
    public String getNewAvatar() {
        return newAvatar;
    }
    
    public String getNewNickname() {
        return newNickname;
    }
    
    /**
     * Create event for avatar update
     */
    public static PersonalProfileUpdatedEvent forAvatar(String avatarPath) {
        return new PersonalProfileUpdatedEvent(avatarPath, null);
    }
    
    /**
     * Create event for nickname update
     */
    public static PersonalProfileUpdatedEvent forNickname(String nickname) {
        return new PersonalProfileUpdatedEvent(null, nickname);
    }
}
