package com.quavatra.forum.model;

/**
 * A device's push token of a user; its simple name is the cloud class name ("PushModel"), with
 * the fields token (String) and user (pointer to the user).
 */
public class PushModel {
}
