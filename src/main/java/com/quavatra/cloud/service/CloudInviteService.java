package com.quavatra.cloud.service;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.List;

/**
 * Invitations in the cloud. An "Invite" record is made when a user enters another user's invite
 * code: inviter (the code owner's objectId), nickName (the new user's), invalid (1 activated, 2
 * not yet). A user's code is the "inviteCode" field of the user record. Blocking calls: run them
 * off the main thread.
 */
public class CloudInviteService {

    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static CloudInviteService instance;

    private final SecureRandom random = new SecureRandom();

    public static synchronized CloudInviteService getInstance() {
        if (instance == null) {
            instance = new CloudInviteService();
        }
        return instance;
    }

    private CloudInviteService() {
    }

    /** A JSON array of {invalid, nickName}, "[]" when there is none, null on failure. */
    public String getInviteList(String userObjectId) {
        try {
            List<AVObject> invites = new AVQuery<AVObject>("Invite").whereEqualTo("inviter", userObjectId).find();
            JSONArray array = new JSONArray();
            for (AVObject invite : invites) {
                JSONObject item = new JSONObject();
                item.put("invalid", invite.getInt("invalid"));
                item.put("nickName", invite.getString("nickName"));
                array.put(item);
            }
            return array.toString();
        } catch (AVException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The user's invite code; a user without one gets a new one. "" on failure. */
    public String getInviteCode(String userObjectId) {
        try {
            List<AVObject> users = new AVQuery<AVObject>("_User").whereEqualTo("objectId", userObjectId).find();
            if (users.isEmpty()) {
                return "";
            }
            String code = users.get(0).getString("inviteCode");
            if (code == null || code.isEmpty()) {
                code = newCode();
                AVObject user = AVObject.createWithoutData("_User", userObjectId);
                user.put("inviteCode", code);
                user.saveInBackground();
            }
            return code;
        } catch (AVException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Six characters no other user has. */
    private String newCode() throws AVException {
        while (true) {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            }
            if (new AVQuery<AVObject>("_User").whereEqualTo("inviteCode", code.toString()).find().isEmpty()) {
                return code.toString();
            }
        }
    }
}
