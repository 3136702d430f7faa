package com.zentaria.f914.util;

/**
 * Avatar-update subscriber slot of the personal profile panel. The panel only declares it; avatar
 * and nickname updates are delivered through PersonalProfileSubscriber.
 */
public class AvatarSubscriber {
}
