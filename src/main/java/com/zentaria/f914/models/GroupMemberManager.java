package com.zentaria.f914.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a single shared, static list of group members.
 */

public class GroupMemberManager {

    /**
     * The reference is final but the list is a mutable, unsynchronized ArrayList shared by every
     * caller.
     */
    public static final List<GroupMemberAdd> members = new ArrayList<>();

}
